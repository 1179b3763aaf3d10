package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VideoLoader;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

/**
 * Decoder of VAST video. It extends the [FrameDecoder] and [VideoLoader] interfaces.
 */
public interface VastDecoder extends FrameDecoder, VideoLoader {
    /**
     * Single teardown point for an object that is both a FrameDecoder and a VideoLoader.
     */
    void release();

    @NotNull
    CoroutineScope getDecoderScope();
}
