// Stand-in for the SDK's player factory over the player library (a video renderer, not rebuilt):
// its players read the video's length from the MP4 header (mvhd) and, while playing, report the
// position every progressInterval ms and completion at the end; nothing is decoded or drawn.
package media

import ads.creative.PlaybackProgress
import ads.creative.VideoSource
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import app.player.VideoPlayer
import core.MediaFactory
import errors.AdError
import errors.ErrorCode
import io.adn.sdk.publisher.AdnMediaScaleMode
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import state.PlayerState

class MediaFactoryImpl(
    private val httpSourceFactory: HttpSourceFactory,
    private val localSourceFactory: LocalSourceFactory,
) : MediaFactory {
    override fun create(
        source: VideoSource,
        startMs: Long,
        autoPlay: Boolean,
        muted: Boolean,
        controlsEnabled: Boolean,
        scaleMode: AdnMediaScaleMode,
        looping: Boolean,
        progressInterval: Long,
        isAlphaChannel: Boolean,
        useTextureSurface: Boolean,
        onFirstFrame: () -> Unit,
        onPlayerState: (PlayerState) -> Unit,
        onBuffer: (Double) -> Unit,
        onProgress: (PlaybackProgress) -> Unit,
        onError: (AdError) -> Unit,
    ): VideoPlayer {
        val player = StandInPlayer(localSourceFactory.context, startMs, autoPlay, looping, progressInterval, onFirstFrame, onPlayerState, onProgress, onError)
        when (source) {
            is VideoSource.Local -> player.onLoaded(runCatching { localSourceFactory.read(source.path) })
            is VideoSource.Remote -> thread {
                val bytes = runCatching { httpSourceFactory.read(source.url) }
                player.handler.post { player.onLoaded(bytes) }
            }
        }
        return player
    }
}

private class StandInPlayer(
    context: Context,
    private var positionMs: Long,
    private var playing: Boolean,
    private val looping: Boolean,
    private val progressInterval: Long,
    private val onFirstFrame: () -> Unit,
    private val onPlayerState: (PlayerState) -> Unit,
    private val onProgress: (PlaybackProgress) -> Unit,
    private val onError: (AdError) -> Unit,
) : VideoPlayer {
    override val playerView: View = View(context)
    val handler = Handler(Looper.getMainLooper())
    private var durationMs: Long? = null
    private var destroyed = false
    private val tick = Runnable { advance() }

    fun onLoaded(bytes: Result<ByteArray>) {
        if (destroyed) return
        val duration = bytes.getOrNull()?.let { mp4DurationMs(it) }
            ?: return onError(AdError(ErrorCode.VastLinearNotSupportedMediaError, "no MP4 duration"))
        durationMs = duration
        onFirstFrame()
        if (playing) handler.postDelayed(tick, progressInterval)
    }

    private fun advance() {
        val duration = durationMs ?: return
        positionMs = minOf(duration, positionMs + progressInterval)
        onProgress(PlaybackProgress(positionMs, duration))
        onPlayerState(PlayerState.Position(positionMs))
        if (positionMs < duration) {
            handler.postDelayed(tick, progressInterval)
        } else if (looping) {
            positionMs = 0L
            handler.postDelayed(tick, progressInterval)
        } else {
            playing = false
            onPlayerState(PlayerState.Completed)
        }
    }

    /**
     * Muting does nothing in this stub, which decodes no audio, unlike a real video player, whose
     * setMute silences the video's sound.
     */
    override fun setMute(muted: Boolean) = Unit

    override fun play() {
        if (destroyed || playing) return
        playing = true
        if (durationMs != null) handler.postDelayed(tick, progressInterval)
    }

    override fun pause() {
        playing = false
        handler.removeCallbacks(tick)
    }

    override fun release() {
        pause()
        destroyed = true
    }

    override fun isDestroyed(): Boolean = destroyed
}

/** The movie header's duration in ms: version 0 holds 32-bit timescale and duration, version 1 a 64-bit duration. */
private fun mp4DurationMs(bytes: ByteArray): Long? {
    val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd").takeIf { it >= 0 } ?: return null
    val box = ByteBuffer.wrap(bytes, at + 4, bytes.size - at - 4)
    val version = box.get().toInt()
    box.position(box.position() + 3 + if (version == 1) 16 else 8)
    val timescale = box.int.toLong()
    val duration = if (version == 1) box.long else box.int.toLong() and 0xFFFFFFFFL
    return if (timescale > 0) duration * 1000 / timescale else null
}
