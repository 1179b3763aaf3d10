package navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URISyntaxException

/** Opens links outside the app: web pages in the browser, deeplinks in their apps. */
class ExternalLinkNavigator(private val context: Context) {
    /** False when no app on the device opens the link. */
    fun open(url: String): Boolean = start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** An intent: link is started as the intent it describes, any other as a view of the link. */
    fun openExternally(url: String): Boolean {
        val intent = try {
            if (url.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } catch (e: URISyntaxException) {
            return false
        }
        return start(intent)
    }

    private fun start(intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
