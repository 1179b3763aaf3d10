// Stand-in for Coil's AsyncImage (an image loader not served here): it reads the model (a URL, a
// file path or a File) off the main thread and draws the image once decoded; nothing while loading.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    var bitmap by remember(model) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(model) {
        bitmap = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = when (model) {
                    is File -> model.readBytes()
                    is String -> if (model.contains("://")) URL(model).readBytes() else File(model).readBytes()
                    else -> null
                }
                bytes?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
            }.getOrNull()
        }
    }
    bitmap?.let { Image(it, contentDescription, modifier, contentScale = contentScale) } ?: Box(modifier)
}
