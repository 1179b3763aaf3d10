/*
 * Pulls creative details out of an ad view's serialized text: a creative id, an ad id, a video
 * URL, a title, a description, a click URL, an icon and trackers, or else an HTML tag. bindAdView
 * is the entry point. It parses the view's text as JSON and follows one of two paths: an inline
 * adMarkup string goes to parseDecodedMarkup, and a compressed adunit field goes to parseAdMarkup.
 * Both paths set templateType and dataType, and buildVideoInfo rebuilds data from the markup's
 * replacements and top-level fields. A non-native markup without a video fills htmlContent
 * instead, which injectDynamicDiv later normalizes and wraps.
 */
package p.haeg.vungle

import android.webkit.URLUtil
import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * adFormat is fixed at construction and decides both the starting adTypeValue and how adType is
 * reported.
 */
internal class AdMarkupParser(
    private val adFormat: AdFormat
) : AdContentBase<Any>() {

    override var data: JSONObject? = null
    override var templateType: TemplateType = TemplateType.UNKNOWN
    override var dataType: AdDataType = AdDataType.UNKNOWN
    override var creativeId: String = ""
    var adViewData: String? = null
    var htmlContent: String? = null
    override var adId: String? = null
    /**
     * Interstitial and rewarded start on their JSON categories, and every other format starts on
     * NATIVE_AD; parseDecodedMarkup may later move the first two to their _2 variants.
     */
    private var adTypeValue: AdCategory = when (adFormat) {
        AdFormat.INTERSTITIAL -> AdCategory.INTERSTITIAL_AD_JSON
        AdFormat.REWARDED -> AdCategory.REWARDED_AD_JSON
        else -> AdCategory.NATIVE_AD
    }

    override fun bindAdView(adView: WeakReference<Any>) {
        // The view text is stored before the early return, so adViewData follows the latest view
        // even when parsing is skipped.
        adViewData = adView.get().toString()
        // Once an earlier call has produced a creative id or data, parsing is skipped. clearAll
        // resets data but not creativeId, so a non-blank id keeps this return active.
        if (creativeId.isNotBlank() || data != null) return

        try {
            val adViewObj = adViewData?.let { AdExperienceParser.parseJson(it) }
            // A missing key yields "", and the literal text "null" is treated as absent too.
            val adMarkup = adViewObj?.optString("adMarkup", "")
                ?.takeIf { it.isNotBlank() && it != "null" }
            if (adMarkup != null) {
                // The inline markup wins over the adunit path, and the return stops the adunit
                // path from also running.
                parseDecodedMarkup(adMarkup)
                return
            }

            val encodedAdunit = adViewObj?.optString("adunit")
            // Receives the raw adunit field, which is null when the view text did not parse; a
            // null or blank result ends the parse quietly.
            val adunitData = VungleUtils.decodeCompressed(encodedAdunit)
                ?.takeIf { it.isNotBlank() } ?: return

            val adunitJson = AdExperienceParser.parseJson(adunitData) ?: return
            // Only the first entry of a non-empty ads array is used, and that entry must carry an
            // ad_markup object.
            val ads = adunitJson.optJSONArray("ads")?.takeIf { it.length() != 0 } ?: return
            val adObj = ads.optJSONObject(0) ?: return
            val markup = adObj.optJSONObject("ad_markup") ?: return
            parseAdMarkup(markup)
        } catch (e: Exception) {
            // Swallow errors
        }
    }

    /**
     * A template_type of native gives a NORMAL JSON ad built without any video lookup, even when
     * videoUrl is present. Otherwise a valid URL from videoUrl, video_url or a nested
     * ORIGINAL_VIDEO_URL makes the ad VIDEO/JSON. Without one the ad is NORMAL/MRAID, and
     * parseAdmHtml supplies its HTML.
     */
    fun parseAdMarkup(adMarkup: JSONObject) {
        creativeId = extractCreativeId(adMarkup)
        // adId becomes "" rather than null when id is absent.
        adId = adMarkup.optString("id", "")

        val markupTemplateType = adMarkup.optString("template_type", "")

        if (markupTemplateType == "native") {
            this.templateType = TemplateType.NORMAL
            dataType = AdDataType.JSON
            buildVideoInfo(adMarkup)
            return
        }

        // Each candidate must pass validateUrl, so a value such as "clip.mp4" without an http or
        // https scheme is skipped and the next key is tried.
        val videoUrl = validateUrl(adMarkup.optString("videoUrl"))
            ?: validateUrl(adMarkup.optString("video_url"))
            ?: guard {
                val original = findValue<String>(adMarkup, "ORIGINAL_VIDEO_URL")
                original?.let { validateUrl(it) }
            }

        if (!videoUrl.isNullOrBlank()) {
            this.templateType = TemplateType.VIDEO
            buildVideoInfo(adMarkup, videoUrl)
            dataType = AdDataType.JSON
        } else {
            this.templateType = TemplateType.NORMAL
            dataType = AdDataType.MRAID
            parseAdmHtml(adMarkup)
        }
    }

    /**
     * Always marks the ad as JSON. Looks for a video in this order: videoUrl, video_url, an .mp4
     * value of a top-level videoSource, a nested videoSource found by findValue, then
     * ORIGINAL_VIDEO_URL. Errors are passed to report rather than dropped as in bindAdView.
     */
    private fun parseDecodedMarkup(adMarkup: String) {
        try {
            dataType = AdDataType.JSON
            adTypeValue = when (adFormat) {
                AdFormat.INTERSTITIAL -> AdCategory.INTERSTITIAL_AD_JSON_2
                AdFormat.REWARDED -> AdCategory.REWARDED_AD_JSON_2
                else -> adTypeValue
            }

            // Markup that does not parse falls back to an empty object, so creativeId becomes ""
            // and the ad ends up NORMAL.
            val markupObj = AdExperienceParser.parseJson(adMarkup) ?: JSONObject()
            creativeId = extractCreativeId(markupObj)
            val videoSource = markupObj.optJSONObject("videoSource")

            var videoUrl: String? =
                validateUrl(markupObj.optString("videoUrl"))
                    ?: validateUrl(markupObj.optString("video_url"))

            if (videoUrl.isNullOrBlank() && videoSource != null) {
                videoUrl = videoSource.keys()?.asSequence()
                    ?.mapNotNull { key ->
                        val raw = videoSource.opt(key)
                        if (raw is String && raw.endsWith(".mp4", true)) validateUrl(raw) else null
                    }
                    ?.firstOrNull()
            }

            // Runs only when there is no top-level videoSource; a videoSource that exists but
            // holds no .mp4 value skips this deeper search.
            if (videoUrl.isNullOrBlank() && videoSource == null) {
                val foundSource = guard { findValue<JSONObject>(markupObj, "videoSource") }
                videoUrl = foundSource?.keys()?.asSequence()
                    ?.mapNotNull { key ->
                        val raw = foundSource.opt(key)
                        if (raw is String && raw.endsWith(".mp4", true)) validateUrl(raw) else null
                    }
                    ?.firstOrNull()
            }

            if (videoUrl.isNullOrBlank()) {
                videoUrl = guard {
                    val original = findValue<String>(markupObj, "ORIGINAL_VIDEO_URL")
                    original?.let { validateUrl(it) }
                }
            }

            this.templateType =
                if (videoUrl.isNullOrBlank()) TemplateType.NORMAL else TemplateType.VIDEO
            buildVideoInfo(markupObj, videoUrl)

            // data has just been rebuilt by buildVideoInfo, so only markup keys it lacks are
            // copied in, and derived fields such as title or videoUrl keep their values. When data
            // is null, the ?. calls copy nothing.
            markupObj.keys().forEach { key ->
                if (data?.has(key) == false) {
                    data?.put(key, markupObj.opt(key))
                }
            }

        } catch (e: Exception) {
            e.report()
        }
    }

    /**
     * Fills htmlContent for MRAID ads. An adm or adMarkup string is decoded, compressed when
     * isCompressed is true as a boolean or as text. If that tag is unusable, ADM_HTML or EC_HTML
     * from normal_replacements is decoded instead, following EC_HTML_COMPRESS. The result is kept
     * only if it passes takeIfNotUnusable; otherwise htmlContent becomes null.
     */
    private fun parseAdmHtml(adMarkup: JSONObject) {
        val adData =
            adMarkup.optString("adm").takeIf { it.isNotBlank() && it != "null" }
                ?: adMarkup.optString("adMarkup").takeIf { it.isNotBlank() && it != "null" }

        var decodedTag = adData?.let {
            val compressed = adMarkup.optBoolean("isCompressed", false)
                    || adMarkup.optString("isCompressed").equals("true", ignoreCase = true)
            if (compressed) VungleUtils.decodeCompressed(it) else VungleUtils.decode(it)
        }

        // Fall back to the template's HTML only when the ad markup gives no usable tag
        if (decodedTag.takeIfNotUnusable() == null) {
            val replacements = adMarkup.templateReplacements("normal")
            val rawHtmlTag = replacements
                ?.let { repl ->
                    repl.optString("ADM_HTML").takeIf { it.isNotBlank() && it != "null" }
                        ?: repl.optString("EC_HTML").takeIf { it.isNotBlank() && it != "null" }
                }
            if (rawHtmlTag != null) {
                val compressed = replacements?.optBoolean("EC_HTML_COMPRESS", false) == true ||
                        replacements?.optString("EC_HTML_COMPRESS")?.equals("true", ignoreCase = true) == true
                decodedTag = if (compressed) VungleUtils.decodeCompressed(rawHtmlTag) else VungleUtils.decode(rawHtmlTag)
            }
        }

        // resolveExperience keeps a usable tag as it is and only otherwise looks for AD_EXPERIENCE
        // end-card HTML.
        val enriched = resolveExperience(adMarkup, decodedTag)
        htmlContent = enriched.takeIfNotUnusable()
    }

    /**
     * A tag is unusable when it is null or blank, is a bare http or https URL, or makes
     * applyContainer return null for the dynamic div. resolveExperience and extractExperienceHtml
     * use the same test.
     */
    private fun String?.takeIfNotUnusable(): String? =
        takeUnless { it.isNullOrBlank() || it.isWebUrl() || it.lacksDynamicContainer() }

    /**
     * Priority is an already usable tag, then AD_EXPERIENCE from normal_replacements, then
     * AD_EXPERIENCE from cacheable_replacements. When none qualifies, the incoming tag is returned
     * unchanged and the caller's final check decides.
     */
    private fun resolveExperience(adMarkup: JSONObject, currentTag: String?): String? {
        if (currentTag.takeIfNotUnusable() != null) {
            return currentTag
        }
        val templateSettings = adMarkup.optJSONObject("template_settings") ?: return currentTag
        val normalRepls = templateSettings.optJSONObject("normal_replacements")
        val fromNormal = extractExperienceHtml(normalRepls?.opt("AD_EXPERIENCE"))
        if (fromNormal.takeIfNotUnusable() != null) {
            return fromNormal
        }
        return templateSettings.optJSONObject("cacheable_replacements")?.let { r ->
            extractExperienceHtml(r.opt("AD_EXPERIENCE"))
        }?.takeIfNotUnusable() ?: currentTag
    }

    /**
     * AD_EXPERIENCE may be an object or a JSON string. The meta html of the endcard_0 state is
     * tried first. Next come components: an object is read under key "1", then "0", and an array
     * prefers index 1 over index 0, so a two-element array uses the second element's html.
     */
    private fun extractExperienceHtml(rawExp: Any?): String? {
        val adExp = when (rawExp) {
            is JSONObject -> rawExp
            is String -> AdExperienceParser.parseJson(rawExp)
            else -> null
        } ?: return null

        val viaStateMachine = adExp
            .optJSONObject("statemachine")
            ?.optJSONObject("states")
            ?.optJSONObject("endcard_0")
            ?.optJSONObject("meta")
            ?.extractHtml()
            ?.takeIfNotUnusable()
        if (viaStateMachine != null) return viaStateMachine

        return (adExp.opt("components")?.let { comps ->
            when (comps) {
                is JSONObject -> comps.optJSONObject("1") ?: comps.optJSONObject("0")
                is JSONArray -> if (comps.length() > 1) comps.optJSONObject(1)
                else if (comps.length() > 0) comps.optJSONObject(0) else null

                else -> null
            }
        })?.extractHtml()?.takeIfNotUnusable()
    }

    private fun JSONObject?.extractHtml(): String? =
        this?.optString("html")?.takeIf { it.isNotBlank() && it != "null" }

    private fun String?.isWebUrl(): Boolean =
        this != null && (URLUtil.isHttpUrl(this) || URLUtil.isHttpsUrl(this))

    /**
     * Uses the same container markup as injectDynamicDiv.
     */
    private fun String.lacksDynamicContainer(): Boolean =
        HtmlUtils.applyContainer(this, "<div id=\"dynamic\"></div>") == null

    /**
     * With kind "normal" this reads template_settings.normal_replacements.
     */
    private fun JSONObject.templateReplacements(kind: String): JSONObject? =
        optJSONObject("template_settings")?.optJSONObject("${kind}_replacements")

    /**
     * Order: CTA_BUTTON_URL from normal_replacements, then top-level landingPage or ctaButtonUrl,
     * then a store URL built from APP_STORE_ID, ad_market_id or appStoreId. Only after that are
     * nested copies found by findValue, each in its own guard; the nested search does not include
     * appStoreId.
     */
    private fun resolveClickUrlFromReplacements(normalReplacements: JSONObject?, adMarkup: JSONObject): String? =
        guard {
            var clickUrl = normalReplacements?.optString("CTA_BUTTON_URL")?.let { validateUrl(it) }
            if (clickUrl.isNullOrBlank()) {
                clickUrl = validateUrl(adMarkup.optString("landingPage"))
                    ?: validateUrl(adMarkup.optString("ctaButtonUrl"))
            }
            if (clickUrl.isNullOrBlank()) {
                val storeId = normalReplacements?.optString("APP_STORE_ID")?.takeIfTemplateUsable()
                    ?: adMarkup.optString("ad_market_id").takeIfTemplateUsable()
                    ?: adMarkup.optString("appStoreId").takeIfTemplateUsable()
                if (!storeId.isNullOrBlank()) {
                    clickUrl = HtmlUtils.storeUrl(storeId)
                }
            }
            if (!clickUrl.isNullOrBlank()) return@guard clickUrl

            guard { findValue<String>(adMarkup, "CTA_BUTTON_URL")?.let { validateUrl(it) } }
                ?: guard { findValue<String>(adMarkup, "landingPage")?.let { validateUrl(it) } }
                ?: guard { findValue<String>(adMarkup, "ctaButtonUrl")?.let { validateUrl(it) } }
                ?: guard { findValue<String>(adMarkup, "APP_STORE_ID")?.takeIfTemplateUsable() }
                    ?.let { HtmlUtils.storeUrl(it) }
                ?: guard { findValue<String>(adMarkup, "ad_market_id")?.takeIfTemplateUsable() }
                    ?.let { HtmlUtils.storeUrl(it) }
        }

    /**
     * Tries APP_ICON then MAIN_IMAGE in cacheable_replacements, then a top-level icon, image or
     * mainImage given as an object url or a plain string. After those come native assets, then
     * iconUrl or image_link, then nested template values, and last findValue for iconUrl and icon.
     * Every candidate must be an http(s) URL.
     */
    private fun resolveIconFromReplacements(cacheableReplacements: JSONObject?, adMarkup: JSONObject): String? =
        guard {
            var iconUrl = cacheableReplacements?.optJSONObject("APP_ICON")?.optString("url")
                ?.let { validateUrl(it) }
                ?: cacheableReplacements?.optJSONObject("MAIN_IMAGE")?.optString("url")
                    ?.let { validateUrl(it) }

            if (iconUrl.isNullOrBlank()) {
                val icon = adMarkup.opt("icon")
                val image = adMarkup.opt("image") ?: adMarkup.opt("mainImage")
                iconUrl = when (icon) {
                    is JSONObject -> icon.optString("url")
                    is String -> icon
                    else -> null
                }?.let { validateUrl(it) }
                    ?: when (image) {
                        is JSONObject -> image.optString("url")
                        is String -> image
                        else -> null
                    }?.let { validateUrl(it) }
            }

            if (iconUrl.isNullOrBlank()) {
                val assets = adMarkup.optJSONObject("native")?.optJSONArray("assets")
                if (assets != null) {
                    // Image asset type 1 wins at once, otherwise the first type 3 is used
                    var mainImageUrl: String? = null
                    var assetIconUrl: String? = null
                    // With assets holding a type 3 image A and then a type 1 image B, A is
                    // recorded first, and the loop breaks at B, so B is chosen.
                    for (i in 0 until assets.length()) {
                        val img = assets.optJSONObject(i)?.optJSONObject("img") ?: continue
                        val url = validateUrl(img.optString("url")) ?: continue
                        val type = img.optInt("type")
                        if (type == 1) {
                            assetIconUrl = url
                            break
                        }
                        if (type == 3 && mainImageUrl == null) {
                            mainImageUrl = url
                        }
                    }
                    iconUrl = assetIconUrl ?: mainImageUrl
                }
            }

            if (iconUrl.isNullOrBlank()) {
                iconUrl = validateUrl(adMarkup.optString("iconUrl"))
                    ?: validateUrl(adMarkup.optString("image_link"))
            }

            if (iconUrl.isNullOrBlank()) {
                iconUrl = validateUrl(lookupTemplateValue(adMarkup, "APP_ICON"))
                    ?: validateUrl(lookupTemplateValue(adMarkup, "MAIN_IMAGE"))
            }

            if (!iconUrl.isNullOrBlank()) return@guard iconUrl

            guard { findValue<String>(adMarkup, "iconUrl")?.let { validateUrl(it) } }
                ?: guard { findValue<String>(adMarkup, "icon")?.let { validateUrl(it) } }
        }

    /**
     * Returns "" rather than null when nothing is found; callers pass the result to validateUrl,
     * which rejects it as blank.
     */
    private fun lookupTemplateValue(json: JSONObject, key: String): String =
        guard {
            // A nested "url" entry is returned first, else a plain string value
            findValue<JSONObject>(json, key)?.optString("url")?.takeIf { it.isNotBlank() && it != "null" }
                ?: findValue<String>(json, key)?.takeIfTemplateUsable().orEmpty()
        } ?: ""

    private fun String?.takeIfTemplateUsable(): String? =
        takeIf { !it.isNullOrBlank() && it != "null" }

    /**
     * Rejects blank text, the text "null" and anything that URLUtil does not see as an http or
     * https URL.
     */
    private fun validateUrl(url: String?): String? =
        url?.takeIf { it.isNotBlank() && it != "null" && it.isWebUrl() }

    /**
     * Replaces data with a new object, so earlier values are lost. Fields with empty values are
     * left out, but videoUrl is written whenever it is non-null. title prefers APP_NAME, and
     * description prefers APP_DESCRIPTION then APP_LONG_DESCRIPTION, before the top-level keys are
     * read.
     */
    private fun buildVideoInfo(jsonBody: JSONObject, videoUrl: String? = null) {
        guard {
            val templateSettings = jsonBody.optJSONObject("template_settings")
            val normRepls = templateSettings?.optJSONObject("normal_replacements")
            val cacheRepls = templateSettings?.optJSONObject("cacheable_replacements")

            val title = normRepls?.optString("APP_NAME")
                ?.takeIfTemplateUsable()
                ?: jsonBody.optString("title").takeIfTemplateUsable()
                ?: jsonBody.optString("adTitle").takeIfTemplateUsable().orEmpty()

            val description = normRepls?.optString("APP_DESCRIPTION")?.takeIfTemplateUsable()
                ?: normRepls?.optString("APP_LONG_DESCRIPTION")?.takeIfTemplateUsable()
                ?: jsonBody.optString("description").takeIfTemplateUsable()
                ?: jsonBody.optString("adBody").takeIfTemplateUsable()
                ?: jsonBody.optString("body").takeIfTemplateUsable()
                ?: ""

            val ctaUrl = resolveClickUrlFromReplacements(normRepls, jsonBody)
            val iconUrl = resolveIconFromReplacements(cacheRepls, jsonBody)

            // Blank and "null" entries in trackingUrls are dropped, and trackers is written only
            // when at least one entry remains.
            val trackers = JSONArray().apply {
                jsonBody.optJSONArray("trackingUrls")?.let { arr ->
                    repeat(arr.length()) { i ->
                        arr.optString(i).takeIfTemplateUsable()?.let { put(it) }
                    }
                }
            }

            this.data = JSONObject().apply {
                ctaUrl?.takeIf { it.isNotBlank() }?.let { put("landingPage", it) }
                description.takeIf { it.isNotBlank() }?.let { put("description", it) }
                title.takeIf { it.isNotBlank() }?.let { put("title", it) }
                iconUrl?.takeIf { it.isNotBlank() }?.let {
                    // The same icon URL is stored under both image_link and iconUrl.
                    put("image_link", it); put("iconUrl", it)
                }
                videoUrl?.let { put("videoUrl", it) }
                if (trackers.length() > 0) put("trackers", trackers)
            }
        }
    }

    internal fun String?.takeIfNotNullOrEmptyOrNullString(): String? =
        this?.let { it.takeIf { str -> str.isNotBlank() && str != "null" } }

    /**
     * creativeId counts when it is an Int, Long or String; other types, such as a Double, fall
     * through. creative_id and crid come next, then a nested creativeId found by findValue as an
     * Int or String, and "" when nothing qualifies. {"creativeId":12345} gives "12345".
     */
    private fun extractCreativeId(decodedData: JSONObject): String {
        return guard {
            when (val raw = decodedData.opt("creativeId")) {
                is Int -> raw.toString()
                is Long -> raw.toString()
                is String -> raw
                else -> null
            }?.takeIfNotNullOrEmptyOrNullString()

                ?: decodedData.optString("creative_id")?.takeIfNotNullOrEmptyOrNullString()

                ?: decodedData.optString("crid")?.takeIfNotNullOrEmptyOrNullString()

                ?: guard {
                    findValue<Int>(decodedData, "creativeId")?.toString()
                        ?.takeIfNotNullOrEmptyOrNullString()
                }

                ?: guard {
                    findValue<String>(decodedData, "creativeId")?.takeIfNotNullOrEmptyOrNullString()
                }
                ?: ""
        } ?: ""
    }

    /**
     * creativeId, adId, templateType and dataType keep their values.
     */
    override fun clearAll() {
        htmlContent = null
        data = null
        adViewData = null
    }

    /**
     * A banner maps to NATIVE_AD only when parsing marked it as JSON, and to null otherwise; any
     * format other than the four listed gives null.
     */
    override val adType: AdCategory?
        get() = when (adFormat) {
            AdFormat.INTERSTITIAL -> adTypeValue
            AdFormat.REWARDED -> adTypeValue
            AdFormat.BANNER -> if (dataType == AdDataType.JSON) AdCategory.NATIVE_AD else null
            AdFormat.NATIVE -> AdCategory.NATIVE_AD
            else -> null
        }

    /**
     * Normalizes and wraps htmlContent in place, so a second call runs both steps again on the
     * stored result.
     */
    override fun injectDynamicDiv(): String? {
        htmlContent = HtmlUtils.normalizeHtml(htmlContent)
        htmlContent = HtmlUtils.applyContainer(htmlContent, "<div id=\"dynamic\"></div>")
        return htmlContent
    }

    /**
     * Does nothing; state is cleared only through clearAll.
     */
    override fun reset() {
    }
}
