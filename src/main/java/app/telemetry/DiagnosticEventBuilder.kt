/*
 * Accumulates telemetry attributes for one operation and turns them into DiagnosticEvent records.
 * One of the nested subclasses is made per event type, and its constructor seeds the shared
 * attributes map from an ad, asset or scene. Setters then add more keys, and populateFromAdCache
 * copies session, placement and bid context into private fields. start() records a start time and
 * emits a "_start" event, while success() and failure() emit "_success" and "_failure" events
 * timed from it, so they need start() first or duration is null. Each emitted event gets a
 * snapshot of the attributes, so later changes never alter earlier events.
 */
package app.telemetry

import ads.creative.Ad
import ads.creative.AdAssetContainer.AdAsset
import ads.creative.AdAssetUtils
import ads.creative.AdScene
import ads.creative.AssetLoadResult
import ads.creative.AssetUtils
import ads.creative.CloseOrigin
import ads.creative.LoadResult
import errors.AdError
import errors.ErrorCode
import errors.ExceptionWithData
import io.adn.sdk.publisher.AdnClickElement
import app.config.TcfMode
import app.privacy.ConsentState
import state.SceneState
import util.durationSince

sealed class DiagnosticEventBuilder(private val eventType: DiagnosticEventType) {

    /**
     * Epoch milliseconds set by start(), null until then; it is protected so
     * AdShowAssetEvent.reset can clear it.
     */
    protected var startTime: Long? = null
    /**
     * These context fields are filled only by populateFromAdCache and are stamped onto every event
     * built afterwards; they stay null until that call.
     */
    private var sdkInitDate: String? = null
    private var sdkSessionId: String? = null
    private var extraInitDebug: String? = null
    private var adPlacement: String? = null
    private var bidId: String? = null
    private var campaignId: String? = null
    /**
     * Set by callers; AdShowAssetEvent.reset returns it to None.
     */
    var phase: EventPhase = EventPhase.None

    /**
     * Shared tag map that subclasses fill in init blocks and setters; success() and failure() add
     * duration and error keys only to their own copy.
     */
    protected val attributes = mutableMapOf<String, Any?>()

    /**
     * A null thermal state leaves any earlier value in place instead of storing null.
     */
    fun setThermalState(thermalState: Int?) {
        thermalState?.let { attributes.put("thermal_state", it) }
    }

    /**
     * It is a member extension so it works on both the shared attributes and per-call tag maps;
     * debug_data is added only for ExceptionWithData.
     */
    fun MutableMap<String, Any?>.putErrorInfo(exception: AdError) {
        put("error_name", exception.code.errorName)
        put("error_description", exception.message)

        if (exception is ExceptionWithData) {
            put("debug_data", exception.debugData)
        }
    }

    /**
     * Uses the context fields as they stand at call time, so populateFromAdCache must run first
     * for them to appear.
     */
    private fun createEvent(eventName: String, tags: Map<String, Any?>): DiagnosticEvent {
        return DiagnosticEvent(
            name = eventName,
            sdkSessionId = sdkSessionId,
            sdkInitDate = sdkInitDate,
            extraInitDebug = extraInitDebug,
            adPlacement = adPlacement,
            bidId = bidId,
            campaignId = campaignId,
            tags = tags
        )
    }

    /**
     * Joins with an underscore: a type value X and suffix "start" give "X_start".
     */
    private fun eventName(type: DiagnosticEventType, suffix: String): String {
        return "${type.value}_$suffix"
    }

    /**
     * Null if start() was never called or startTime was reset.
     */
    private fun durationMillis(): Double? {
        return startTime?.let { durationSince(it) }
    }

    /**
     * Names the event with the bare type value, with no suffix and no duration.
     */
    fun build(): DiagnosticEvent {
        return createEvent(eventType.value, attributes.toMap())
    }

    fun start(): DiagnosticEvent {
        // Calling start() again restarts the clock for the next success() or failure().
        startTime = System.currentTimeMillis()

        return createEvent(eventName(eventType, "start"), attributes.toMap())
    }

    fun success(): DiagnosticEvent {
        val name = eventName(eventType, "success")
        // A fresh map keeps duration out of attributes, so it never leaks into later start() or
        // build() events.
        val tags = mutableMapOf<String, Any?>()
        tags.putAll(attributes)
        tags["duration"] = durationMillis()

        return createEvent(name, tags)
    }

    fun failure(exception: AdError): DiagnosticEvent {
        val name = eventName(eventType, "failure")
        val tags = mutableMapOf<String, Any?>()
        tags.putAll(attributes)
        tags["duration"] = durationMillis()
        // Error keys go only into this copy and overwrite any attribute with the same name.
        tags.putErrorInfo(exception)

        return createEvent(name, tags)
    }

    /**
     * Bid and campaign ids change only when bidInfo is non-null, so earlier values survive a cache
     * without bid info; all other fields are overwritten, even with null.
     */
    fun populateFromAdCache(diagnosticAdCache: CacheStore) {
        val bidInfo = diagnosticAdCache.bidInfo

        bidInfo?.let {
            bidId = it.bidId
            campaignId = it.campaignId
        }

        sdkInitDate = diagnosticAdCache.sdkInitDate
        sdkSessionId = diagnosticAdCache.sdkSessionId
        extraInitDebug = diagnosticAdCache.extraInitDebug
        adPlacement = diagnosticAdCache.adPlacement?.value
        attributes["show_started"] = diagnosticAdCache.showStarted
        attributes["scene_expected_count"] = diagnosticAdCache.sceneExpectedCount
    }

    class PrivacyInitEvent internal constructor() : DiagnosticEventBuilder(DiagnosticEventType.PrivacyInit) {

        /**
         * Writes the TCF mode value and four consent fields under fixed keys.
         */
        fun setPrivacyInfo(tcfMode: TcfMode, privacyInfo: ConsentState) {
            attributes["tcf_mode"] = tcfMode.value
            attributes["tcf_purpose_consents"] = privacyInfo.tcfPurposeConsents
            attributes["us_privacy_string"] = privacyInfo.usPrivacyString
            attributes["gdpr_consent"] = privacyInfo.gdprConsent
            attributes["do_not_sell"] = privacyInfo.doNotSell
        }
    }

    class PublisherSignalsStreamEvent internal constructor() : DiagnosticEventBuilder(DiagnosticEventType.PublisherSignalsStream)

    class AdLoadingEvent internal constructor() : DiagnosticEventBuilder(DiagnosticEventType.AdLoading) {

        /**
         * Stores null explicitly when cached is null, unlike setThermalState, which skips null.
         */
        fun setCached(cached: Boolean?) {
            attributes["is_cached"] = cached
        }
    }

    class AdReadyEvent internal constructor(
        private val ad: Ad
    ) : DiagnosticEventBuilder(DiagnosticEventType.AdReadyForInteraction) {

        init {
            // Seeds attributes from the ad's main asset, with scene_index fixed at 0.
            attributes.putAll(adAttributes(ad))
        }
    }

    class AdDestroyedEvent internal constructor(
        private val ad: Ad
    ) : DiagnosticEventBuilder(DiagnosticEventType.AdDestroyed) {

        init {
            attributes.putAll(adAttributes(ad))
        }
    }

    class AdShowEvent internal constructor(
        ad: LoadResult
    ) : DiagnosticEventBuilder(DiagnosticEventType.AdShow) {
        init {
            // delivery_mode is derived from the whole load result, not from a single asset.
            attributes["delivery_mode"] = AdAssetUtils.adDeliveryMode(ad)
        }

        fun setCloseSource(closeOrigin: CloseOrigin) {
            // The when has no else, so a new CloseOrigin value must be mapped here before the code
            // compiles.
            val source = when (closeOrigin) {
                CloseOrigin.User -> "user"
                CloseOrigin.System -> "system"
            }

            attributes["source"] = source
        }
    }

    /**
     * Shares the AdShow type with AdShowEvent but seeds its attributes from a single asset.
     */
    class AdShowAssetEvent internal constructor(
        mainAsset: AdAsset
    ) : DiagnosticEventBuilder(DiagnosticEventType.AdShow) {
        /**
         * Positions recorded since creation or the last reset.
         */
        private val bufferingPositions = mutableListOf<Double>()

        init {
            attributes.putAll(mainAsset.assetAttributes())
        }

        /**
         * Returns the builder to its pre-start state so it can be reused; the asset attributes
         * from init and any other added keys stay.
         */
        fun reset() {
            phase = EventPhase.None
            startTime = null
            bufferingPositions.clear()
            attributes.remove("buffering_positions")
        }

        fun addBufferingPosition(value: Double) {
            bufferingPositions.add(value)
            // Rewrites the whole joined string on each call, so positions 1.5 then 3.0 give
            // "1.5|3.0".
            attributes["buffering_positions"] = bufferingPositions.joinToString("|")
        }
    }

    class AdClickEvent internal constructor(
        private val ad: Ad
    ) : DiagnosticEventBuilder(DiagnosticEventType.AdClick) {

        init {
            attributes.putAll(adAttributes(ad))
            // Every ad-level click is recorded as a user clickthrough; setClickElement only adds
            // element_id.
            attributes["is_clickthrough"] = true
            attributes["source"] = "user"
        }

        fun setClickElement(element: AdnClickElement) {
            attributes["element_id"] = element.key
        }
    }

    class AdRequestEvent internal constructor() : DiagnosticEventBuilder(DiagnosticEventType.AdRequest)

    class AdTokenGenerationEvent internal constructor() : DiagnosticEventBuilder(DiagnosticEventType.AdTokenGeneration)

    class InitApiCallEvent internal constructor() : DiagnosticEventBuilder(DiagnosticEventType.InitApiCall)

    class PlayableTrackingScriptDownloadEvent internal constructor(
        fileUrl: String
    ) : DiagnosticEventBuilder(DiagnosticEventType.PlayableTrackingScriptDownload) {
        init {
            attributes["file_url"] = fileUrl
        }
    }

    class OmidScriptDownloadEvent internal constructor(
        fileUrl: String
    ) : DiagnosticEventBuilder(DiagnosticEventType.OmidScriptDownload) {

        init {
            attributes["file_url"] = fileUrl
        }
    }

    class OmidInitEvent internal constructor() : DiagnosticEventBuilder(DiagnosticEventType.OmidInit)

    class OmidSessionEvent internal constructor(
        sceneType: String
    ) : DiagnosticEventBuilder(DiagnosticEventType.OmidSession) {

        init {
            attributes["scene_type"] = sceneType
        }
    }

    class TrackerSendEvent internal constructor(
        trackerUrl: String
    ) : DiagnosticEventBuilder(DiagnosticEventType.TrackerSend) {

        init {
            attributes["tracker_url"] = trackerUrl
        }
    }

    class SceneLoadingEvent internal constructor(
        scene: AdScene
    ) : DiagnosticEventBuilder(DiagnosticEventType.SceneLoading) {

        init {
            attributes.putAll(sceneAttributes(scene))
        }

        fun setAssetCached(asset: AssetLoadResult) {
            // Reads the cached flag from the matching result variant; any other variant stores
            // null, replacing an earlier is_cached value.
            val cached = when (asset) {
                is AssetLoadResult.Image -> asset.image.isCached
                is AssetLoadResult.Video -> asset.info.loaded.isCached
                is AssetLoadResult.Ad.Markup -> asset.asset.isCached
                else -> null
            }

            attributes["is_cached"] = cached
        }
    }

    class SceneShowEvent internal constructor(
        scene: AdScene
    ) : DiagnosticEventBuilder(DiagnosticEventType.SceneShow) {
        /**
         * There is no reset here, so positions accumulate for the builder's lifetime.
         */
        private val bufferingPositions = mutableListOf<Double>()

        init {
            attributes.putAll(sceneAttributes(scene))
        }

        fun setAutoClosed(autoClosed: Boolean) {
            attributes["auto_closed"] = autoClosed
        }

        fun addBufferingPosition(value: Double) {
            bufferingPositions.add(value)
            attributes["buffering_positions"] = bufferingPositions.joinToString("|")
        }
    }

    /**
     * It reports under the AdClick type, so scene clicks and ad clicks share event names.
     */
    class SceneClickEvent internal constructor(
        scene: AdScene
    ) : DiagnosticEventBuilder(DiagnosticEventType.AdClick) {

        init {
            attributes.putAll(sceneAttributes(scene))
            attributes["source"] = "user"
        }

        /**
         * is_clickthrough stays unset until this call, whereas AdClickEvent defaults it to true.
         */
        fun setClick(element: AdnClickElement, isClickthrough: Boolean) {
            attributes["element_id"] = element.key
            attributes["is_clickthrough"] = isClickthrough
        }
    }

    class SceneSkippedEvent internal constructor(
        scene: AdScene
    ) : DiagnosticEventBuilder(DiagnosticEventType.SceneSkipped) {

        init {
            attributes.putAll(sceneAttributes(scene))
        }

        fun setSceneState(state: SceneState) {
            // Failed adds the full error info, NotReady adds only error_name for AssetNotReady,
            // and other states add nothing.
            when (state) {
                is SceneState.Failed -> attributes.putErrorInfo(state.error)
                is SceneState.NotReady -> attributes["error_name"] = ErrorCode.AssetNotReady.errorName
                else -> Unit
            }
        }
    }

    fun adAttributes(ad: Ad): Map<String, Any?> {
        // Ad-level events therefore always report scene_index 0.
        return ad.mainAsset.assetAttributes()
    }

    /**
     * A null receiver still yields all six keys, with scene_index 0 and the rest null.
     */
    fun AdAsset?.assetAttributes(): Map<String, Any?> {
        return mapOf(
            "scene_index" to 0,
            "asset_id" to this?.id,
            "asset_url" to this?.url,
            "scene_type" to this?.let { AssetUtils.sceneType(it) },
            "delivery_mode" to this?.let { AssetUtils.deliveryMode(it) },
            "is_cached" to this?.let { AssetUtils.isCached(it) }
        )
    }

    fun sceneAttributes(scene: AdScene): Map<String, Any?> {
        // Unlike assetAttributes, it carries the scene's real index and no is_cached key.
        return mapOf(
            "scene_index" to scene.index,
            "asset_id" to scene.id,
            "asset_url" to AdAssetUtils.assetUrl(scene),
            "scene_type" to AdAssetUtils.creativeType(scene),
            "delivery_mode" to AdAssetUtils.sceneDeliveryMode(scene)
        )
    }
}
