// Stand-in for Compose for Android's ComposeView and LocalContext (Android-only APIs; the build
// uses JetBrains Compose for desktop). The view runs its content in a desktop ImageComposeScene
// of the view's size, draws the rendered frame, and passes touches on as pointer events. The views
// of its AndroidViews are its children, laid out where their boxes are.
package androidx.compose.ui.platform

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

/** The view that hosts the composition; AndroidView adds its view to it. */
internal val LocalHostView = staticCompositionLocalOf<ViewGroup?> { null }

class ComposeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    init {
        setWillNotDraw(false)
    }

    private var content: (@Composable () -> Unit)? = null
    private var scene: ImageComposeScene? = null

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        closeScene()
        invalidate()
    }

    /** The scene for the current size, built on first use; null while there is no content or size. */
    private fun scene(): ImageComposeScene? {
        scene?.let { return it }
        val body = content ?: return null
        if (width <= 0 || height <= 0) return null
        return ImageComposeScene(width, height, Density(resources.displayMetrics.density)) {
            CompositionLocalProvider(LocalContext provides context, LocalHostView provides this) { body() }
        }.also { scene = it }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        closeScene()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = scene()?.render(System.nanoTime())?.encodeToData(EncodedImageFormat.PNG)?.bytes ?: return
        BitmapFactory.decodeByteArray(frame, 0, frame.size)?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val current = scene() ?: return false
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            else -> return false
        }
        current.sendPointerEvent(eventType = type, position = Offset(event.x, event.y), type = PointerType.Touch)
        invalidate()
        return true
    }

    override fun onDetachedFromWindow() {
        closeScene()
        super.onDetachedFromWindow()
    }

    private fun closeScene() {
        scene?.close()
        scene = null
    }
}
