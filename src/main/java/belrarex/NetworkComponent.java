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
    /**
     * Getter names do not describe their return types, so go by the declared type.
     */
    FileLoader getNetworkClient();

    SessionSource getRetryPolicy();

    AdLoader getResponseParser();

    FrameSource getNetworkRouter();

    AsyncResolver getConnectionPool();
}
