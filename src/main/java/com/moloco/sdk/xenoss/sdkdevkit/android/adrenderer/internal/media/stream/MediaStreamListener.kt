package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.stream

/** Listens to the progress of a media download. */
interface MediaStreamListener
