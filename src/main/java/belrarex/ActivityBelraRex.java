/*
 * Declares two Activity-based factories: one makes a fullscreen ad view, the other a fullscreen ad
 * handler for a given placement.
 */
package belrarex;

import android.app.Activity;

import ads.fullscreen.FullscreenAdHandler;
import fullscreen.FullscreenAdView;

import io.adn.sdk.publisher.AdnAdPlacement;

public interface ActivityBelraRex {
    FullscreenAdView createActivityAdView(Activity activity);

    FullscreenAdHandler createActivityAdRenderer(Activity activity, AdnAdPlacement placement);
}
