/*
 * Command surface for an MRAID creative: close, expand, resize, orientation, state and ready
 * notification, plus a coroutine scope.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.creative.mraid;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidOrientation;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

/**
 * Interface for the commands of an MRAID creative.
 */
public interface MraidBridge {

    void close();

    void expand();

    void resize();

    void setOrientation(boolean allowOrientationChange, @NotNull MraidOrientation forceOrientation);

    /**
     * The only method here that declares JSONException, so callers must handle it.
     */
    void setState(@NotNull String state) throws JSONException;

    void notifyReady();

    /**
     * Scope of the bridge.
     */
    @NotNull
    CoroutineScope getScope();
}
