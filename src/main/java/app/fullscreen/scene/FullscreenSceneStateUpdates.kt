/*
 * Gives small helpers that each change one part of AdSceneState through MutableStateFlow.update.
 * That call reruns its lambda if the value changes at the same moment, so updates from different
 * callers are not lost. The helpers change content, muted, sizeInfo.scale, bubble or
 * config.filePath and copy all other fields unchanged.
 */
package app.fullscreen.scene

import ads.creative.AssetLoadResult
import ads.creative.MediaSource
import app.fullscreen.state.AdLoadState
import app.fullscreen.state.AdSceneState
import app.fullscreen.state.AdScreenContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The content must be Image here, because the cast throws ClassCastException for any other
 * content; updateAsset checks the type before changing anything.
 */
internal fun applyAssetLoaded(
    state: MutableStateFlow<AdSceneState>,
    asset: AssetLoadResult.Image,
) { state.update { current ->
    current.copy(
        content =
            (current.content as AdScreenContent.Image).copy(
                asset = asset.image,
            ),
    )
} }

internal fun setMuted(
    state: MutableStateFlow<AdSceneState>,
    value: Boolean,
) { state.update { current -> current.copy(muted = value) } }

internal fun applyScale(
    state: MutableStateFlow<AdSceneState>,
    value: Float,
) { state.update { current -> current.copy(sizeInfo = current.sizeInfo.copy(scale = value)) } }

internal fun applyBubbleState(
    state: MutableStateFlow<AdSceneState>,
    bubbleState: AdLoadState,
) { state.update { current -> current.copy(bubble = bubbleState) } }

/**
 * When config is null, it stays null and the given file path is dropped.
 */
internal fun setSceneFilePath(
    state: MutableStateFlow<AdSceneState>,
    filePath: String,
) { state.update { current -> current.copy(config = current.config?.copy(filePath = filePath)) } }

// Applies the loaded asset only when it matches the kind of content on screen.
internal fun updateAsset(
    state: MutableStateFlow<AdSceneState>,
    asset: AssetLoadResult,
) {
    // Any mismatch leaves content as it is. For example, an Image result on Video content, or a
    // Media result on Image content, changes nothing.
    state.update { current ->
        val content =
            when {
                asset is AssetLoadResult.Image && current.content is AdScreenContent.Image ->
                    current.content.copy(asset = asset.image)

                // A Video result on Video content only updates loaded from asset.info.loaded.
                asset is AssetLoadResult.Video && current.content is AdScreenContent.Video ->
                    current.content.copy(loaded = asset.info.loaded)

                // For video content only the field that matches the media kind changes; the
                // other asset keeps its value.
                asset is AssetLoadResult.Media && current.content is AdScreenContent.Video ->
                    when (val media = asset.media) {
                        is MediaSource.Image -> current.content.copy(imageAsset = media.asset)
                        is MediaSource.Video -> current.content.copy(loaded = media.asset)
                    }

                else -> current.content
            }
        // A new state is emitted even when the content did not change.
        current.copy(content = content)
    }
}
