package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

/** The orientation that an MRAID creative forces. */
enum class MraidOrientation
