package app.mraid

import android.app.Activity
import android.view.View

/**
 * An HTML ad held in a web view: loaded once, then shown by the fullscreen HTML scene. view is
 * null until the content has been loaded.
 */
interface HtmlAdContent {
    val view: View?

    fun setPlayable(isPlayable: Boolean)

    suspend fun loadMarkup(activity: Activity, markup: String): Result<Unit>

    suspend fun loadUrl(activity: Activity, url: String): Result<Unit>
}
