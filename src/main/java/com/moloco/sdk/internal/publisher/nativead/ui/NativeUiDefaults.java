package com.moloco.sdk.internal.publisher.nativead.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the default style for native ad UI.
 */
public final class NativeUiDefaults {

    /**
     * The default style for native ad UI.
     */
    @NotNull
    public static final NativeUiStyle defaultStyle;

    /**
     * Retrieves the default style configuration for rendering native ads.
     */
    @NotNull
    public static final NativeUiStyle getDefaultStyle() {
        return defaultStyle;
    }

    static {
        // Created once at class load; every caller of getDefaultStyle shares this same instance.
        defaultStyle = NativeUiStyleProvider.Defaults.create();
    }
}
