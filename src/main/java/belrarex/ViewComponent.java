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
    /** 创建广告渲染器。 */
    AdRenderer createAdRenderer(String adUnitId, VastLinearTracking creative, DiagnosticReporter reporter);

    TrackerSink createTrackerSink(DiagnosticReporter tracker);

    /** 创建广告交互绑定器。 */
    ViewBinder createViewBinder(DiagnosticReporter diagnosticReporter);

    /**
     * ServiceRegistryImpl passes this reporter into the token codec when it builds the codec.
     */
    DiagnosticReporter getDiagnosticReporter();

    /**
     * TrackingDefaults.getSettings(true) returns this factory.
     */
    ViewFactory getViewFactory();
}
