/*
 * Declares the five network services; NetworkComponentImpl returns one lazily built object from
 * each method.
 */
package belrarex;

import core.AdLoader;
import core.AsyncResolver;
import core.FileLoader;
import core.FrameSource;
import core.SessionSource;

/**
 * 网络能力
 */

public interface NetworkComponent {
    FileLoader getFileLoader();

    SessionSource getAdRepository();

    AdLoader getAdLoader();

    FrameSource getNativeAdLoader();

    AsyncResolver getVastResolver();
}
