/*
 * Turns ad events for VAST fullscreen ads into HTTP calls to the tracking, impression and click
 * URLs in the VAST content, and reports media and companion display failures to its error URLs.
 * initialize registers three listeners on the AdEventNotifier. The ad-event listener runs event
 * tracking, click, impression and companion-failure handling, in that order, for each event whose
 * ad is a FullscreenAd.Vast. Each path picks URL templates from the content, or from the companion
 * matching the orientation, fills macros through VastMacroReplacer and sends each valid URL with
 * device headers. closeFired is shared state keyed by ad id: it is set when close types are first
 * tracked and cleared on DESTROY.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import android.webkit.URLUtil
import io.privonor.wave.AdEvent
import io.privonor.wave.AdEvent.Details.ClickSource.CLOSE_BUTTON
import io.privonor.wave.AdEvent.Details.ClickSource.SKIP_BUTTON
import io.privonor.wave.AdEvent.Type.CREATIVE_SHOW
import io.privonor.wave.AdEvent.Type.DESTROY
import io.privonor.wave.AdEvent.Type.IMPRESSION
import io.privonor.wave.AdEvent.Type.VIDEO_COMPLETE
import io.privonor.wave.AdEvent.Type.VIDEO_FIRST_QUARTILE
import io.privonor.wave.AdEvent.Type.VIDEO_HALF
import io.privonor.wave.AdEvent.Type.VIDEO_LOADED
import io.privonor.wave.AdEvent.Type.VIDEO_MUTE
import io.privonor.wave.AdEvent.Type.VIDEO_START
import io.privonor.wave.AdEvent.Type.VIDEO_THIRD_QUARTILE
import io.privonor.wave.AdEvent.Type.VIDEO_UNMUTE
import io.privonor.wave.AdEventNotifier
import io.privonor.wave.AdPlacement
import io.privonor.wave.ClickPosition
import io.privonor.wave.Clock
import io.privonor.wave.CreativesEvent
import io.privonor.wave.DeviceInfoProvider
import io.privonor.wave.HttpCall
import io.privonor.wave.LogParams
import io.privonor.wave.Logger
import io.privonor.wave.VastErrorCode
import io.privonor.wave.VastErrorReporter
import io.privonor.wave.VastMacroReplacer
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.CLOSE
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.CLOSE_LINEAR
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.COMPLETE
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.CREATIVE_VIEW
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.FIRST_QUARTILE
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.LOADED
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.MID_POINT
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.MUTE
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.SKIP
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.START
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.THIRD_QUARTILE
import io.privonor.wave.dsp.domain.fullscreen.vast.EventTracking.UNMUTE
import io.privonor.wave.threading.cpuExecutor

class VastEventTracker(
    private val httpCall: HttpCall,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val adEventNotifier: AdEventNotifier,
    private val vastErrorReporter: VastErrorReporter,
    private val vastMacroReplacer: VastMacroReplacer,
) {

    // Close, skip and install prompt events can all produce CLOSE events for the same ad;
    // CLOSE events are tracked only once per ad id.
    private val closeFired = mutableMapOf<String, Boolean>()
    /**
     * Guards initialize so that repeated calls return early instead of registering the listeners
     * again.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) return

        initialized = true
        Logger.shared.log(
            category = Logger.Category.Init,
            subCategory = Logger.Category.Tracking,
            message = "Initializing vast event tracking"
        )

        // Ads that are not FullscreenAd.Vast are ignored; each handler checks the event type
        // itself, so all four run for every VAST event and most of them do nothing.
        adEventNotifier.onAdEvent { e ->
            val vast = e.ad() as? FullscreenAd.Vast ?: return@onAdEvent
            trackEvents(e, vast)
            trackClick(e, vast)
            trackImpression(e, vast)
            reportCompanionShowFailure(e, vast)
        }

        adEventNotifier.onCreativesEvent { e ->
            val vast = e.ad() as? FullscreenAd.Vast ?: return@onCreativesEvent
            reportMediaFileFailure(e, vast)
        }

        // Removing the entry on DESTROY keeps the map from growing with every ad, and lets a later
        // ad with the same id send close events again.
        adEventNotifier.onAdEventType(DESTROY) { e ->
            closeFired.remove(e.ad().id())
        }
    }

    /**
     * Maps the event to EventTracking types, drops close types already sent for this ad, and
     * gathers the URLs of each remaining type. The final toSet sends a URL listed under two types
     * only once, for example the same URL under both SKIP and CLOSE.
     */
    private fun trackEvents(event: AdEvent, vast: FullscreenAd.Vast) {
        val trackers = selectEventTypes(event)
            .dedupeCloseEvents(event.ad().id())
            .flatMap { type ->
                Logger.shared.log(
                    category = Logger.Category.Init,
                    subCategory = Logger.Category.Tracking,
                    message = "Vast event triggered",
                    LogParams.Key.VAST_EVENT to type,
                    *event.ad().logParams()
                )
                val trackers = selectTrackers(vast, type, event.placement(), event.details())
                buildTrackingUrls(trackers, vast, event.details())
            }
        sendTrackingUrls(trackers.toSet())
    }

    private fun trackImpression(event: AdEvent, vast: FullscreenAd.Vast) {
        if (event.type() == IMPRESSION) {
            Logger.shared.log(
                category = Logger.Category.Init,
                subCategory = Logger.Category.Tracking,
                message = "Vast impression triggered",
                *event.ad().logParams()
            )
            val trackers = vast.content().impressionUrls()
            sendTrackingUrls(buildTrackingUrls(trackers, vast, event.details()))
        }
    }

    private fun trackClick(event: AdEvent, vast: FullscreenAd.Vast) {
        val clickData = event.details().click()
        // Needs click details and a source whose launcher flag is true; a null source is treated
        // as not a launcher.
        if (event.type() == AdEvent.Type.CLICK && clickData != null && clickData.source()?.launcher == true) {
            // Automatic clicks are only tracked when the ad allows auto store opening
            if (!clickData.isAutomatic() || vast.autoStore()?.isEnabled() == true) {
                Logger.shared.log(
                    category = Logger.Category.Init,
                    subCategory = Logger.Category.Tracking,
                    message = "Vast click triggered",
                    *event.ad().logParams()
                )

                val trackers = selectCompanionTrackers(vast, event.placement(), event.details())
                // Passing true is the only way click data and click position reach the macros.
                sendTrackingUrls(buildTrackingUrls(trackers, vast, event.details(), true))
            }
        }
    }

    private fun selectCompanionTrackers(
        vast: FullscreenAd.Vast,
        placement: AdPlacement,
        details: AdEvent.Details,
    ): Set<String> {
        return if (placement == AdPlacement.COMPANION) {
            // A null orientation defaults to portrait; if select returns no companion, no click
            // URLs are sent.
            val companion = vast.content().companion().select(details.isPortrait() ?: true)
            companion?.clickTrackingUrls() ?: emptySet()
        } else {
            vast.content().videoClicks().clickTrackingUrls()
        }
    }

    private fun reportMediaFileFailure(event: CreativesEvent, vast: FullscreenAd.Vast) {
        if (event.type() == CreativesEvent.Type.CREATIVES_SHOW_FAILURE) {
            // The error report runs on cpuExecutor rather than on the thread that delivered the
            // event.
            cpuExecutor {
                vastErrorReporter.report(VastErrorCode.MEDIA_FILE_DISPLAY_ERROR, vast.content().errorUrls())
            }
        }
    }

    private fun reportCompanionShowFailure(event: AdEvent, vast: FullscreenAd.Vast) {
        if (event.type() == AdEvent.Type.CREATIVE_SHOW_FAILURE && event.placement() == AdPlacement.COMPANION) {
            cpuExecutor {
                vastErrorReporter.report(VastErrorCode.COMPANION_DISPLAY_ERROR, vast.content().errorUrls())
            }
        }
    }

    /**
     * Companion tracking events are used only for types flagged supportedForCompanion. Other types
     * on a companion placement use the main content's tracking events. A missing companion or a
     * type with no entry yields an empty set.
     */
    private fun selectTrackers(
        vast: FullscreenAd.Vast,
        tracker: EventTracking,
        placement: AdPlacement,
        details: AdEvent.Details,
    ) =
        if (tracker.supportedForCompanion && placement == AdPlacement.COMPANION) {
            vast.content().companion().select(details.isPortrait() ?: true)?.trackingEvents()
        } else {
            vast.content().trackingEvents()
        }?.get(tracker) ?: emptySet()

    /**
     * Builds one Macros value per call and applies it to every template. Universal ad ids become
     * "registry value" strings joined by a space. Templates that expand to the same URL collapse
     * in the returned set.
     */
    private fun buildTrackingUrls(
        urlTemplates: Collection<String>,
        vast: FullscreenAd.Vast,
        details: AdEvent.Details,
        isClick: Boolean = false,
    ): Set<String> {
        val adId = vast.content().adId()
        val creativeId = vast.bid().creativeId()
        val universalAdIds = vast.content().universalAdIds().map { id -> "${id.registry()} ${id.value()}" }
        // Null watched time leaves the macro null; otherwise the millis are formatted with
        // Clock.Formatter.
        val watchedMillis = details.progress().watchedMillis()?.let { Clock.Formatter.format(it.toLong()) }
        // Click data and position are dropped unless isClick, so impression and event URLs never
        // carry them.
        val clickData = details.clickData().takeIf { isClick }
        val clickPosition = details.clickPosition()?.takeIf { isClick }?.let { ClickPosition(it.x, it.y) }

        val macros = VastMacroReplacer.Macros(
            adId = adId,
            creativeId = creativeId,
            universalAdIds = universalAdIds,
            clickData = clickData,
            clickPosition = clickPosition,
            watchedMillis = watchedMillis
        )

        return urlTemplates
            .map { vastMacroReplacer.replace(it, macros) }
            .toSet()
    }

    /**
     * If the set holds any close type and this ad has already fired, both close types are removed
     * and the rest are kept. For example, a second {SKIP, CLOSE_LINEAR, CLOSE} becomes {SKIP}. The
     * first time, the key is marked and the set passes unchanged. Sets without close types never
     * touch the map.
     */
    private fun Set<EventTracking>.dedupeCloseEvents(key: String): Set<EventTracking> {
        val closeEvents = this intersect this.closeEventTypes()
        return if (closeEvents.isNotEmpty()) {
            if (closeFired[key] == true) {
                this - closeEventTypes()
            } else {
                closeFired[key] = true
                this
            }
        } else {
            this
        }
    }

    private fun selectEventTypes(
        event: AdEvent,
    ) = when (event.type()) {
        AdEvent.Type.CLICK -> {
            // A close-button click yields the close types only when tracking is allowed. A
            // skip-button click always yields SKIP and adds the close types when allowed. Other
            // click sources yield nothing.
            when (event.details().click()?.source()) {
                CLOSE_BUTTON -> {
                    if (event.isTrackingAllowed()) {
                        closeEventTypes()
                    } else {
                        emptySet()
                    }
                }

                SKIP_BUTTON -> {
                    val types = mutableSetOf(SKIP)
                    if (event.isTrackingAllowed()) {
                        types.addAll(closeEventTypes())
                    }
                    types
                }

                else -> emptySet()
            }
        }

        VIDEO_LOADED -> setOf(LOADED)
        VIDEO_START -> setOf(START)
        VIDEO_FIRST_QUARTILE -> setOf(FIRST_QUARTILE)
        VIDEO_HALF -> setOf(MID_POINT)
        VIDEO_THIRD_QUARTILE -> setOf(THIRD_QUARTILE)
        VIDEO_COMPLETE -> setOf(COMPLETE)
        VIDEO_MUTE -> setOf(MUTE)
        VIDEO_UNMUTE -> setOf(UNMUTE)
        // Showing the install prompt counts as closing the ad, so it sends CLOSE_LINEAR and CLOSE
        // instead of CREATIVE_VIEW.
        CREATIVE_SHOW -> if (event.placement() == AdPlacement.INSTALL_PROMPT) {
            closeEventTypes()
        } else {
            setOf(CREATIVE_VIEW)
        }

        else -> emptySet()
    }

    private fun closeEventTypes(): Set<EventTracking> {
        return setOf(CLOSE_LINEAR, CLOSE)
    }

    /**
     * Companion placement always allows tracking. MAIN allows it unless skipCloseTracking is true,
     * and a null value counts as allowed. Every other placement disallows it.
     */
    private fun AdEvent.isTrackingAllowed() =
        (placement() == AdPlacement.COMPANION) || (placement() == AdPlacement.MAIN && details().skipCloseTracking() != true)

    private fun sendTrackingUrls(trackers: Set<String>) {
        trackers.forEach {
            // URLs that fail URLUtil.isValidUrl are dropped without any error report. Headers are
            // read from deviceInfoProvider again for each URL sent.
            if (URLUtil.isValidUrl(it)) {
                httpCall.execute(
                    url = it,
                    headers = deviceInfoProvider.headers()
                )
            }
        }
    }
}
