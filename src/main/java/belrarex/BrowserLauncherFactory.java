/*
 * Declares two Activity-bound builders that also take a DiagnosticReporter: one turns a LoadResult
 * into a fullscreen ad instance, the other wraps an Ad and an in-app browser launcher in a native
 * ad view model.
 */
package belrarex;

import android.app.Activity;

import app.fullscreen.scene.FullscreenAdInstance;
import ad.nativeview.NativeAdViewModel;

import app.reporting.DiagnosticReporter;

import ads.creative.Ad;
import ads.creative.LoadResult;

import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher;

public interface BrowserLauncherFactory {

    FullscreenAdInstance createBrowser(Activity activity, LoadResult result, DiagnosticReporter reporter);

    NativeAdViewModel createBrowserLauncher(Activity activity, Ad ad, AdnInAppBrowserLauncher inAppBrowserLauncher, DiagnosticReporter reporter);

}
