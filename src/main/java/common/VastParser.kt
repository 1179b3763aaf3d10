/*
 * Parses VAST XML text with the platform DOM parser into the VastDocument model. parse checks the
 * root and hands each Ad element to ad, which builds inline or wrapper data. Both kinds share
 * creatives, which feeds linear, companion and icon, and those share resources, trackingEvents and
 * the time helpers. The Element extensions read direct children only, trim text, and treat empty
 * attributes as absent.
 */
package common

import ads.creative.AdSourceType
import ads.creative.TrackingEvent
import ads.creative.TrackingEventType
import ads.creative.VastOffset
import ads.creative.VastResource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import vast.AdItem
import vast.AdType
import vast.ClickUrl
import vast.CompanionAd
import vast.Creative
import vast.CreativeContent
import vast.ExtensionGroup
import vast.IconData
import vast.Impression
import vast.InlineAdData
import vast.LinearAd
import vast.MediaFile
import vast.VastDocument
import vast.VideoClicks
import vast.WrapperTag

/** Reads a VAST XML document into the [VastDocument] model. */
class VastParser {

    /** The document, or null when the text is not well-formed XML with a VAST root. */
    fun parse(xml: String): VastDocument? {
        // Any parser exception, including the one raised for malformed text, becomes null through
        // getOrNull.
        val root = runCatching {
            val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            // Failures come back as exceptions only, with nothing printed.
            builder.setErrorHandler(DefaultHandler())
            // Trimming removes leading whitespace, which the parser rejects before an XML
            // declaration.
            builder.parse(InputSource(StringReader(xml.trim()))).documentElement
        }.getOrNull() ?: return null
        if (root.tagName != "VAST") return null
        // Ads that yield null are dropped by mapNotNull, and texts skips empty Error entries.
        return VastDocument(ads = root.children("Ad").mapNotNull(::ad), errorUrls = root.texts("Error"))
    }

    private fun ad(ad: Element): AdItem? {
        val sequence = ad.attr("sequence")?.toIntOrNull()
        // InLine wins when an Ad holds both InLine and Wrapper, because the early return skips the
        // wrapper branch.
        ad.child("InLine")?.let { inline ->
            return AdItem(sequence, AdType.Inline(InlineAdData(
                errorUrls = inline.texts("Error"),
                impressions = inline.texts("Impression").map(::Impression),
                creatives = creatives(inline),
                extensions = inline.child("Extensions")?.children("Extension").orEmpty().map { extension ->
                    ExtensionGroup(extension.children().map { ExtensionGroup.Element(it.tagName, it.text()) })
                },
            )))
        }
        val wrapper = ad.child("Wrapper") ?: return null
        // A wrapper without a VASTAdTagURI element drops the whole ad, but an empty URI element
        // still passes as an empty string.
        val url = wrapper.child("VASTAdTagURI")?.text() ?: return null
        // followAdditionalWrappers stays null when absent, and toBoolean reads only a
        // case-insensitive "true" as true.
        return AdItem(sequence, AdType.Wrapper(WrapperTag(
            url = url,
            errorUrls = wrapper.texts("Error"),
            impressions = wrapper.texts("Impression").map(::Impression),
            creatives = creatives(wrapper),
            followAdditionalWrappers = wrapper.attr("followAdditionalWrappers")?.toBoolean(),
        )))
    }

    /**
     * A creative with Linear is read as linear even if it also has CompanionAds, and one with
     * neither is dropped.
     */
    private fun creatives(ad: Element): List<Creative> =
        ad.child("Creatives")?.children("Creative").orEmpty().mapNotNull { creative ->
            val content = creative.child("Linear")?.let { CreativeContent.Linear(linear(it)) }
                ?: creative.child("CompanionAds")?.let { ads ->
                    CreativeContent.Companions(ads.children("Companion").map(::companion))
                }
                ?: return@mapNotNull null
            // adId falls back to the id attribute and then to an empty string, so it is never
            // null.
            Creative(
                adId = creative.attr("adId") ?: creative.attr("id").orEmpty(),
                sequence = creative.attr("sequence")?.toIntOrNull(),
                content = content,
            )
        }

    /**
     * A malformed Duration gives null rather than an error. Empty ClickTracking texts are dropped
     * by texts, but an empty ClickThrough still yields a ClickUrl.
     */
    private fun linear(linear: Element) = LinearAd(
        duration = linear.child("Duration")?.text()?.let(::millis),
        mediaFiles = linear.child("MediaFiles")?.children("MediaFile").orEmpty().map {
            MediaFile(url = it.text(), delivery = it.attr("delivery"), type = it.attr("type"), id = it.attr("id"))
        },
        videoClicks = linear.child("VideoClicks")?.let { clicks ->
            VideoClicks(
                clickThrough = clicks.child("ClickThrough")?.let { ClickUrl(it.text()) },
                clickTrackings = clicks.texts("ClickTracking").map { ClickUrl(it) },
                customClicks = clicks.texts("CustomClick").map { ClickUrl(it) },
            )
        },
        trackingEvents = trackingEvents(linear),
        icons = linear.child("Icons")?.children("Icon").orEmpty().mapNotNull(::icon),
    )

    private fun companion(companion: Element): CompanionAd {
        // The first resource in document order becomes the resource URL, or null when there is
        // none.
        val resources = resources(companion)
        return CompanionAd(
            id = companion.attr("id").orEmpty(),
            type = companion.attr("renderingMode"),
            resource = resources.firstOrNull()?.url,
            mediaTypes = resources,
            altText = companion.child("AltText")?.text(),
            clickThrough = companion.child("CompanionClickThrough")?.let {
                // Click trackings are read from the Companion element as siblings of
                // CompanionClickThrough, and only when a click-through exists.
                ClickUrl(it.text(), companion.texts("CompanionClickTracking"))
            },
            trackingEvents = trackingEvents(companion),
        )
    }

    /**
     * An icon with no resource is dropped by the null return inside the arguments. The offset may
     * be a percent or a time.
     */
    private fun icon(icon: Element): IconData? {
        val clicks = icon.child("IconClicks")
        return IconData(
            program = icon.attr("program"),
            resource = resources(icon).firstOrNull() ?: return null,
            width = icon.attr("width")?.toIntOrNull(),
            height = icon.attr("height")?.toIntOrNull(),
            clickThrough = clicks?.child("IconClickThrough")?.let {
                // clicks is non-null here because the safe call above found IconClickThrough
                // inside it.
                ClickUrl(it.text(), clicks.texts("IconClickTracking"))
            },
            viewTracking = icon.texts("IconViewTracking"),
            durationMillis = icon.attr("duration")?.let(::millis),
            offset = icon.attr("offset")?.let(::offset),
        )
    }

    /** Static, IFrame and HTML resources in document order; an HTML page with delivery="streaming" streams. */
    private fun resources(parent: Element): List<VastResource> =
        parent.children().filter { it.tagName in RESOURCE_TAGS }.mapIndexed { priority, resource ->
            val url = resource.text()
            // priority counts resource tags only, so StaticResource, AltText and HTMLResource give
            // priorities 0 and 1.
            when (resource.tagName) {
                "StaticResource" -> VastResource.Static(url, priority)
                "IFrameResource" -> VastResource.Iframe(url, priority)
                else -> {
                    // Only the exact value "streaming" chooses STREAM, and a missing or other
                    // delivery downloads.
                    val type = if (resource.attr("delivery") == "streaming") AdSourceType.STREAM else AdSourceType.DOWNLOAD
                    VastResource.Media(url, type, priority)
                }
            }
        }

    /**
     * Tracking entries with a missing or unrecognised event are skipped, and their offset is
     * optional.
     */
    private fun trackingEvents(parent: Element): List<TrackingEvent> =
        parent.child("TrackingEvents")?.children("Tracking").orEmpty().mapNotNull { tracking ->
            val type = TrackingEventType.fromValue(tracking.attr("event")) ?: return@mapNotNull null
            TrackingEvent(type, tracking.text(), tracking.attr("offset")?.let(::offset))
        }

    /** "25%" or a time such as "00:00:05.000". */
    private fun offset(value: String): VastOffset? =
        if (value.endsWith("%")) value.dropLast(1).trim().toIntOrNull()?.let { VastOffset.Percent(it) }
        else millis(value)?.let { VastOffset.Time(it) }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds. */
    private fun millis(time: String): Long? {
        // Example: "01:02:03.5" gives 1, 2 and 3.5, and (3600 + 120) * 1000 + 3500 = 3723500 ms.
        val parts = time.trim().split(":")
        // Any other field count, such as "00:05", is rejected with null.
        if (parts.size != 3) return null
        val hours = parts[0].toLongOrNull() ?: return null
        val minutes = parts[1].toLongOrNull() ?: return null
        // Seconds parse as a double so fractions work, and toLong truncates any fraction of a
        // millisecond.
        val seconds = parts[2].toDoubleOrNull() ?: return null
        return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
    }

    /**
     * Text and comment nodes are skipped, and a null name keeps every child element.
     */
    private fun Element.children(name: String? = null): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
            .filter { name == null || it.tagName == name }
    }

    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    /**
     * textContent joins the text of all descendants, so URLs wrapped in CDATA are read too.
     */
    private fun Element.text(): String = textContent.trim()

    private fun Element.texts(name: String): List<String> = children(name).map { it.text() }.filter { it.isNotEmpty() }

    /**
     * getAttribute returns an empty string for a missing attribute, so empty and missing both map
     * to null.
     */
    private fun Element.attr(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

    private companion object {
        val RESOURCE_TAGS = setOf("StaticResource", "IFrameResource", "HTMLResource")
    }
}
