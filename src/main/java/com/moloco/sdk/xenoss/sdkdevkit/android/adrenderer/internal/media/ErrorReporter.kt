package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media

/** The failure of a media load. */
class ErrorReporter : Exception()
