package io.adn.sdk.publisher

import android.net.Uri
import android.view.View
import androidx.compose.runtime.Composable

/** A native ad as the publisher renders it: its texts, icon, media and privacy views. */
interface AdnNativeAdRenderer {
    fun getUuid(): String

    fun getTitle(): String?

    fun getBody(): String?

    fun getCallToAction(): String?

    fun getAdvertiser(): String?

    fun getIconUri(): Uri?

    fun getAspectRatio(): Float

    fun getMainMediaView(): View?

    fun getPrivacyView(): View?

    fun customData(i: Int): String?

    fun customMedia(i: Int): Uri?

    fun mainMediaComposable(options: AdnNativeMediaOptions, onClicked: () -> Unit): @Composable () -> Unit
}

/**
 * Handed in by the publisher's view: the SDK registers what runs when an element is clicked, the
 * mute toggles, or the player is to be released.
 */
interface AdnNativeInteractionHandler {
    fun setOnAdElementClick(onClick: (AdnClickElement) -> Unit)

    fun setOnMuteToggle(onToggle: (Boolean) -> Unit)

    fun setOnReleaseMediaPlayer(onRelease: () -> Unit)
}
