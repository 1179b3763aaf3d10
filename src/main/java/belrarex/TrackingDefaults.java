/*
 * Keeps one eagerly built TrackingSettings and a FallbackSettings wrapped around it. It picks the
 * ViewFactory to hand out from a flag.
 */
package belrarex;

import core.FallbackSettings;
import core.TrackingSettings;
import core.ViewFactory;

import di.AppComponentHolder;

/**
 * 追踪默认配置
 */

public abstract class TrackingDefaults {
    private static final TrackingSettings defaultSettings = new TrackingSettings();

    private static final FallbackSettings fallbackSettings = new FallbackSettings(defaultSettings);

    /** 获取默认追踪配置。 */
    public static final TrackingSettings getDefaultSettings() {
        return defaultSettings;
    }

    /** 为 true 时返回组件提供的视图工厂，否则返回回退配置。 */
    public static final ViewFactory getSettings(boolean fallback) {
        // True reads the holder's ViewFactory on every call. False returns the static fallback,
        // which needs no component.
        if (fallback) {
            return AppComponentHolder.INSTANCE.get().getViewFactory();
        }
        return fallbackSettings;
    }
}
