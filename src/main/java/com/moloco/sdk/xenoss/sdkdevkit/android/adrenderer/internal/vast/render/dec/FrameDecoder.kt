package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec

/** Decodes the frames of a video. */
interface FrameDecoder
