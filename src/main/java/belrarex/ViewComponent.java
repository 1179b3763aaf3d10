/*
 * Declares view-side builders for ad rendering and tracking, plus two getters.
 * getDiagnosticReporter feeds TokenCodecImpl, and getViewFactory feeds AssetCacheStore and
 * TrackingDefaults.
 */
package belrarex;

import ads.creative.VastLinearTracking;

import app.reporting.DiagnosticReporter;

import core.AdRenderer;
import core.ViewFactory;
import core.ViewBinder;
import core.TrackerSink;

/**
 * 广告展示能力
 */

public interface ViewComponent {
    /** 创建视频追踪器。 */
    AdRenderer createVideoTracker(String assetUri, VastLinearTracking tracking, DiagnosticReporter reporter);

    TrackerSink createTrackerSink(DiagnosticReporter tracker);

    /** 创建原生广告追踪器。 */
    ViewBinder createNativeAdTracker(DiagnosticReporter diagnosticReporter);

    DiagnosticReporter getDiagnosticReporter();

    ViewFactory getViewFactory();
}
