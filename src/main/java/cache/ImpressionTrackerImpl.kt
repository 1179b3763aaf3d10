package cache

import ads.creative.AdClickEvent
import ads.creative.ClickThroughTarget
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.tracking.mapping.toClickEventParams
import core.ImpressionTracker
import di.AppComponentHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Sends tracker URLs with GET on the SDK's client, each `{key}` in a URL replaced by its macro
 * value as the tracker mappers give it (they URL-encode the values that need it), and opens
 * click-throughs in the device's browser or the app that handles the link.
 */
class ImpressionTrackerImpl(private val context: Context) : ImpressionTracker {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun sendImpressions(impressionTrackers: List<String>): Boolean {
        if (impressionTrackers.isEmpty()) return false
        sendUrls(impressionTrackers, emptyMap())
        return true
    }

    override fun sendUrls(urls: List<String>, macros: Map<String, String>) {
        val fetcher = AppComponentHolder.get().remoteFetcher
        for (url in urls) {
            val filled = macros.entries.fold(url) { acc, (key, value) -> acc.replace("{$key}", value) }
            scope.launch { runCatching { fetcher.fetch(filled) }.onFailure { Logger.error(TAG, it) } }
        }
    }

    override fun openLink(link: ClickThroughTarget, event: AdClickEvent?) {
        link.url?.takeIf { it.isNotBlank() }?.let { url ->
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { Logger.error(TAG, it) }
        }
        sendUrls(link.getClickTrackers(), event.toClickEventParams())
    }

    private companion object {
        const val TAG = "ImpressionTracker"
    }
}
