/*
 * Pulls creative metadata out of a Vungle ad object for one ad format. attachAdView is the entry
 * point. It resolves an ad-unit object and its placement macro map through MacroResolver, then
 * fills creativeId, sessionId, creativeType and adDataType, plus either JSON in adData (video or
 * native assets) or decoded end-card markup in adHtml. The getters only return these fields. The
 * AdNetworkConfig from AdSdkRegistry supplies the resolver depths; it is loaded at construction
 * and by reload, and cleared by reset. Missing macros or missing native assets trigger a debug
 * report that is sent at most once per flag.
 */
package p.haeg.vungle

import android.webkit.URLUtil
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class VungleMetaDataExtractor(private val adFormat: AdFormat) : AdContentBase<Any>() {
    /**
     * Set by buildVideoData or buildNativeData. A non-full-screen video ad that then takes the
     * HTML branch keeps this video JSON while adDataType becomes MRAID.
     */
    private var adData: JSONObject? = null
    private var adHtml: String? = null
    private var sessionId: String? = null
    /**
     * An empty value means nothing has been extracted yet. attachAdView only does work while this
     * is blank, and reset leaves it untouched, so a later attach is a no-op once a non-blank id is
     * stored.
     */
    private var creativeId: String = ""
    private var creativeType: CreativeType = CreativeType.UNKNOWN
    private var adDataType: AdDataType = AdDataType.UNKNOWN

    /**
     * Key of the ad-unit entry found by resolveAdUnit.
     */
    private var adUnitId: String? = null
    /**
     * Supplies the search depths passed to MacroResolver. When this is null, the callers fall back
     * to 4 for the ad unit and 2 for the macro maps.
     */
    private var config: AdNetworkConfig? = null

    init {
        loadAdConfig()
    }

    /**
     * These flags live on the companion, so every instance shares them. Nothing shown resets them,
     * so each event name guarded by a flag is reported at most once per process.
     */
    companion object {
        @Deprecated("")
        private val eventSentFlag = AtomicBoolean(false)

        @Deprecated("")
        private val missingEventFlag = AtomicBoolean(false)
    }

    override fun getData(): JSONObject? {
        return adData
    }

    /**
     * Clears only the extracted payload and the config. After reset, resolver depths use the
     * fallbacks until reload runs again.
     */
    override fun reset() {
        adHtml = null
        adData = null
        adUnitId = null
        config = null
    }

    /**
     * The processed markup is written back into adHtml, so a second call processes the already
     * cleaned result again.
     */
    override fun buildAdHtml(): String? {
        adHtml = DynamicTagUtils.clean(adHtml)
        adHtml = DynamicTagUtils.findTag(adHtml, "<div id=\"dynamic\"></div>")
        return adHtml
    }

    override fun getCreativeId(): String {
        return creativeId
    }

    override fun getSessionId(): String? {
        return sessionId
    }

    override fun reload() {
        loadAdConfig()
    }

    override fun getCreativeType(): CreativeType {
        return creativeType
    }

    override fun getAdDataType(): AdDataType {
        return adDataType
    }

    override fun getAdCategory(): AdCategory? {
        // A banner gets NATIVE_AD only when adDataType is JSON. Formats not listed here return
        // null.
        return when (adFormat) {
            AdFormat.NATIVE -> AdCategory.NATIVE_AD
            AdFormat.INTERSTITIAL -> AdCategory.INTERSTITIAL_AD_JSON
            AdFormat.REWARDED -> AdCategory.REWARDED_AD_JSON
            AdFormat.BANNER -> {
                if (adDataType == AdDataType.JSON) {
                    AdCategory.NATIVE_AD
                } else {
                    null
                }
            }

            else -> null
        }
    }

    override fun attachAdView(adView: WeakReference<Any>) {
        // The class check keeps the BaseAd type test from running when the Vungle classes are not
        // present.
        if (creativeId.isBlank() && MarkupCodec.isClassAvailable(
                "com.vungle.ads.BaseAd"
            )
        ) {
            adView.get()?.let {
                if (it is BaseAd) {
                    // return@safeCall below leaves only this block, keeping whatever fields were
                    // already set.
                    safeCall {
                        creativeId = it.getCreativeId() ?: ""
                        // Besides returning the ad-unit object, this also records adUnitId.
                        val adUnitResult = resolveAdUnit(it)
                        val placementMacros = adUnitResult?.let { resolvePlacementMacros(it) }

                        if (adUnitResult != null && placementMacros != null) {
                            // A blank SESSION_ID becomes null.
                            sessionId = placementMacros["SESSION_ID"]?.takeIf { !it.isBlank() }

                            // 1. Video Ads
                            val videoUrl = resolveVideoUrl(placementMacros)
                            // The creative counts as video when ORIGINAL_VIDEO_URL or MAIN_STREAM
                            // holds a non-blank value.
                            creativeType = when {
                                videoUrl != null -> CreativeType.VIDEO
                                else -> CreativeType.NORMAL
                            }
                            if (creativeType == CreativeType.VIDEO) {
                                adData = buildVideoData(
                                    videoUrl,
                                    placementMacros,
                                )
                                adDataType =
                                    AdDataType.JSON
                                // Full-screen formats stop here with the video JSON. Other formats
                                // continue, so they can still pick up HTML or native data.
                                if (adFormat.isFullScreenFormat()) {
                                    return@safeCall
                                }
                            }

                            // 2. Native Ads
                            if (adFormat != AdFormat.NATIVE || !MarkupCodec.isClassAvailable("com.vungle.ads.NativeAd") || it !is NativeAd) {
                                // Any non-NATIVE format, or a native request whose ad is not a
                                // NativeAd, is handled as MRAID markup.
                                adDataType = AdDataType.MRAID
                                resolveHtml(placementMacros)
                            } else {
                                // The native asset map is resolved from the ad-unit object under
                                // the privacy-icon key. If it is missing, the event is reported
                                // and adDataType stays as it was.
                                val nativeAssets =
                                    resolvePrivacyMacros(adUnitResult)

                                if (nativeAssets == null) {
                                    sendMissingEvent(
                                        it, missingEventFlag,
                                        "waterfall_missing_assets"
                                    )
                                    return@safeCall
                                }
                                adDataType = AdDataType.JSON

                                val currentVideoUrl = adData?.optString("videoUrl", "")
                                // This replaces any video JSON built above, so the video URL is
                                // added back afterwards, but only when it starts with "http".
                                adData = buildNativeData(
                                    it as NativeAd, placementMacros, nativeAssets
                                )
                                if (!videoUrl.isNullOrBlank() && videoUrl.startsWith("http")) {
                                    adData?.put("videoUrl", videoUrl)
                                }
                            }

                        } else {
                            // Reached when either the ad unit or its placement macro map could not
                            // be resolved.
                            sendMissingEvent(
                                it,
                                eventSentFlag,
                                "waterfall_missing_macros"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches the ad for the "AdUnit(" marker with the configured depth, or 4 by default. It
     * stores the entry key and returns the entry value; it returns null when nothing is found.
     */
    private fun resolveAdUnit(ad: BaseAd): Any? {
        val result = MacroResolver.resolve(
            VungleMacroKey.VUNGLE_AD_UNIT, ad, "AdUnit(", true, config?.adUnitDetails()?.getMd() ?: 4
        ) ?: return null
        adUnitId = result.key()
        return result.value()
    }

    /**
     * Runs only when currentTag counts as empty under isEmptyTag. It parses the AD_EXPERIENCE
     * macro and first tries statemachine.states.endcard_0.meta.html, then the end-card component.
     * If neither yields usable markup, currentTag comes back unchanged.
     */
    private fun resolveExperienceTag(
        placementMacros: Map<String, String>, currentTag: String?
    ): String? {
        // Fallback to the ad experience macros
        var fetchedTag = currentTag
        if (isEmptyTag(fetchedTag)) {
            val experienceJsonString = placementMacros["AD_EXPERIENCE"]
            if (experienceJsonString != null) {
                val experienceJson = JsonDecoder.parse(experienceJsonString)
                if (experienceJson != null) {

                    fun extractHtml(node: JSONObject?): String? {
                        val html = node?.optString("html")
                        // optString gives "" for a missing key, and a literal "null" string is
                        // rejected as well, so both cases yield null.
                        return if (html?.isNotBlank() == true && html != "null") html else null
                    }

                    val meta =
                        experienceJson.optJSONObject("statemachine")?.optJSONObject("states")
                            ?.optJSONObject("endcard_0")?.optJSONObject("meta")
                    var tempTag = extractHtml(meta)
                    if (!isEmptyTag(tempTag)) {
                        fetchedTag = tempTag

                    } else {
                        // Attempt fallback to components
                        val components = experienceJson.opt("components")
                        val endCardComp = when (components) {
                            is JSONArray -> {
                                // The second component is preferred. For example, a one-element
                                // array falls back to index 0, and an empty array gives null.
                                if (components.length() > 1) components.optJSONObject(1) else if (components.length() > 0) components.optJSONObject(
                                    0
                                ) else null
                            }

                            is JSONObject -> {
                                // Object-shaped components are read by the string keys "1" and
                                // then "0", mirroring the array order.
                                components.optJSONObject("1") ?: components.optJSONObject("0")
                            }

                            else -> null
                        }

                        tempTag = extractHtml(endCardComp)
                        if (!isEmptyTag(tempTag)) {
                            fetchedTag = tempTag

                        }
                    }
                }
            }
        }
        return fetchedTag
    }

    private fun putIfPresent(obj: JSONObject, key: String, value: String?) {
        // Skips null, blank and literal "null" values, so absent fields are left out of the JSON
        // instead of being stored as empty.
        if (!value.isNullOrBlank() && value != "null") {
            obj.put(key, value)
        }
    }

    private fun resolveIconUrl(assets: Map<String, Any>): String? {
        val iconUrlKeys = listOf("APP_ICON", "MAIN_IMAGE")
        for (key in iconUrlKeys) {
            // Keys are tried in order, APP_ICON first. An empty URL list hits continue and moves
            // on to MAIN_IMAGE; the first URL found is returned.
            return UrlUtils.getUrlsOrEmpty(assets[key]).firstOrNull() ?: continue
        }
        return null
    }

    private fun resolveLandingUrl(placementMacros: Map<String, String>): String? {
        // A non-blank CTA_BUTTON_URL wins. Otherwise a non-blank APP_STORE_ID is normalized
        // through DynamicTagUtils.
        return placementMacros["CTA_BUTTON_URL"]?.takeIf { it.isNotBlank() }
            ?: placementMacros["APP_STORE_ID"]?.takeIf { it.isNotBlank() }
                ?.let { DynamicTagUtils.normalize(it) }
    }

    private fun resolvePrivacyMacros(adUnitResult: Any): Map<String, Any>? {
        // The resolved value must be a LinkedHashMap; any other type, or no match, yields null.
        return MacroResolver.resolve(
            VungleMacroKey.VUNGLE_PRIVACY_ICON_URL,
            adUnitResult,
            "VUNGLE_PRIVACY_ICON_URL",
            false,
            config?.privacyIconDetails()?.getMd() ?: 2
        )?.value() as? LinkedHashMap<String, Any>
    }

    private fun resolvePlacementMacros(adUnitResult: Any): Map<String, String>? {
        // Same cast rule as resolvePrivacyMacros, here looking for the PLACEMENT_TYPE marker with
        // a default depth of 2.
        return MacroResolver.resolve(
            VungleMacroKey.VUNGLE_PLACEMENT_TYPE,
            adUnitResult,
            "PLACEMENT_TYPE",
            false,
            config?.placementTypeDetails()?.getMd() ?: 2
        )?.value() as? LinkedHashMap<String, String>
    }

    private fun resolveVideoUrl(placementMacros: Map<String, String>): String? {
        val videoKeys =
            listOf("ORIGINAL_VIDEO_URL", "MAIN_STREAM")
        // ORIGINAL_VIDEO_URL takes priority over MAIN_STREAM; blank entries are skipped.
        return videoKeys.firstNotNullOfOrNull {
            placementMacros[it]?.takeIf { url -> url.isNotBlank() }
        }
    }

    private fun buildNativeData(
        ad: NativeAd, placementMacros: Map<String, String>, nativeAssets: Map<String, Any>
    ): JSONObject {
        // Title and description come from the NativeAd getters. The landing page comes from the
        // macros and the icon from the asset map.
        return JSONObject().apply {
            putIfPresent(this, "landingPage", resolveLandingUrl(placementMacros))
            putIfPresent(this, "title", ad.getAdTitle())
            putIfPresent(this, "description", ad.getAdBodyText())
            putIfPresent(this, "iconUrl", resolveIconUrl(nativeAssets))
        }
    }

    private fun buildVideoData(
        videoUrl: String?, placementMacros: Map<String, String>
    ): JSONObject {
        // Everything here comes from the placement macros, and the icon is the raw APP_ICON value.
        // Unlike native ads, there is no URL-list extraction.
        return JSONObject().apply {
            putIfPresent(this, "videoUrl", videoUrl)
            putIfPresent(this, "landingPage", resolveLandingUrl(placementMacros))
            putIfPresent(this, "iconUrl", placementMacros["APP_ICON"])
            putIfPresent(this, "description", placementMacros["APP_LONG_DESCRIPTION"])
        }
    }

    private fun isEmptyTag(tag: String?): Boolean {
        return tag.isNullOrBlank() || tag.isHttpUrl() || tag.isMissingDynamicTag()
    }

    private fun resolveHtml(
        placementMacros: Map<String, String>
    ) {
        // Calling equals on a missing value gives false, so the absence of the flag means the
        // markup is not compressed.
        val isCompressed = placementMacros["EC_HTML_COMPRESS"].equals("true", ignoreCase = true)
        var decodedHtml =
            if (isCompressed) {
                MarkupCodec.decompress(placementMacros["EC_HTML"])
            } else {
                // Without compression, ADM_HTML is preferred over EC_HTML, and blank values fall
                // through to the next choice.
                val fallbackHtml =
                    placementMacros["ADM_HTML"]?.takeIf { it.isNotBlank() } ?: placementMacros["EC_HTML"]?.takeIf { it.isNotBlank() }

                fallbackHtml?.let { MarkupCodec.decode(it) }?.takeIf { it.isNotBlank() }

            }

        // The experience fallback applies only if the decoded markup counts as empty.
        decodedHtml = resolveExperienceTag(placementMacros, decodedHtml)

        // Markup that is still empty by the same rule is stored as null, so buildAdHtml gets
        // nothing to process.
        adHtml = if (isEmptyTag(decodedHtml)) null else decodedHtml
    }


    private fun sendMissingEvent(
        ad: BaseAd, atomicBool: AtomicBoolean, event: String,
    ) {
        safeCall {
            // Only the caller that flips the flag from false to true launches the report. Later
            // calls sharing that flag do nothing.
            if (atomicBool.compareAndSet(
                    false,
                    true
                )
            ) {
                CoroutineScopes.scope().launch {
                    // The ad is turned into JSON inside the launched coroutine, not by the caller.
                    val adInfo = JsonConverter.convertObjectToJson(ad).toString()
                    ErrorReporter2.report(
                        null,
                        ErrorType.DEBUG_VUNGLE,
                        event,
                        adInfo,
                        AdPlacementInfo(ad.getPlacementId(), AdSdk.VUNGLE)
                    )
                }
            }
        }
    }

    /**
     * Matches strings that URLUtil accepts as either an http or an https URL.
     */
    private fun String.isHttpUrl(): Boolean = URLUtil.isHttpUrl(this) || URLUtil.isHttpsUrl(this)

    private fun String.isMissingDynamicTag(): Boolean =
        DynamicTagUtils.findTag(this, "<div id=\"dynamic\"></div>") == null

    private fun loadAdConfig() {
        // The safe cast leaves config null when the registry returns some other type, which sends
        // callers to the default depths.
        config = AdSdkRegistry.get().getAdNetworkConfig(AdSdk.VUNGLE, adFormat) as? AdNetworkConfig
    }
}
