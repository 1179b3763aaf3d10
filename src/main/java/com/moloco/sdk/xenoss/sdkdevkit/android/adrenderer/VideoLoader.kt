package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

/** Loads a video for rendering. */
interface VideoLoader
