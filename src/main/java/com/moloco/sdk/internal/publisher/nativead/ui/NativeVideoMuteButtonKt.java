/*
 * Composable helper that builds the native video mute button. It loads the volume-off and
 * volume-up drawables as painters through the composer, passes them to MuteButtonKt.muteButton and
 * returns the result. Trace start and end events around the call are recorded only while a Compose
 * trace is in progress.
 */
package com.moloco.sdk.internal.publisher.nativead.ui;

import Q4.u;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.res.PainterResources_androidKt;

import com.moloco.sdk.R;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.MuteButtonKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NativeVideoMuteButtonKt {

    @Composable
    @NotNull
    public static final u nativeVideoMuteButton(@Nullable Composer $composer, int $changed) {
        $composer.K(-314360066);
        // The start and end trace calls are guarded by the same check, so they pair up while
        // tracing stays on.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-314360066, $changed, -1, "com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoMuteButton (NativeVideoMuteButton.kt:11)");
        }
        // Only the two painters are loaded here; the other style arguments are zero, null or
        // companion constants.
        u playPauseButton = MuteButtonKt.muteButton(0L, 0L, null, 0L, Alignment.Companion.o(), null, Color.Companion.i(), PainterResources_androidKt.painterResource(R.drawable.moloco_twotone_volume_off_24, $composer, 0), PainterResources_androidKt.painterResource(R.drawable.moloco_twotone_volume_up_24, $composer, 0), null, $composer, 152592384, 559);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        $composer.V();
        return playPauseButton;
    }
}
