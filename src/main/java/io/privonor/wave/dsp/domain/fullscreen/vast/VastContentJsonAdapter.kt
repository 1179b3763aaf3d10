/*
 * Converts a VastContent to and from a JSON object with nine keys, handing each key's value to a
 * TypeAdapter looked up from joshi when the adapter is built. Reading scans the object once, maps
 * each key to an index through the options table and keeps the decoded value in a local. Only
 * after the object is closed are the required fields checked and the VastContent built. Writing
 * emits all nine keys in one fixed order. errorTrackers has no adapter of its own and reuses
 * impressionsAdapter, because both are sets of strings.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Types
import io.privonor.wave.Util
import io.privonor.wave.dsp.OrientationAwareValue

class VastContentJsonAdapter(
  joshi: Moshi,
) : TypeAdapter<VastContent>() {
  /**
   * Each name's position here is the number that selectName returns, and the branches in fromJson
   * are keyed by that number. Inserting or reordering a name therefore shifts every branch after
   * it. Names missing from this list come back as -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "eventTracking",
      "media",
      "impressions",
      "videoClicks",
      "companion",
      "errorTrackers",
      "verifications",
      "adServingId",
      "universalAdIds",
      )


  /**
   * Every adapter is looked up once, at construction, and reused for every read and write done by
   * this instance.
   */
  private val eventTrackingAdapter: TypeAdapter<VastContent.EventTracking> =
      joshi.adapter(VastContent.EventTracking::class.java, emptySet(), "eventTracking")


  /**
   * The lookup is for the parameterized type OrientationAwareValue<Media>, so the whole wrapper is
   * read or written by this one adapter call.
   */
  private val mediaAdapter: TypeAdapter<OrientationAwareValue<VastContent.Media>> =
      joshi.adapter(Types.newParameterizedType(
      OrientationAwareValue::class.java,
      VastContent.Media::class.java), emptySet(), "media")


  /**
   * Also serves errorTrackers in both fromJson and writeVastContent, since that field has the same
   * Set<String> type.
   */
  private val impressionsAdapter: TypeAdapter<Set<String>> =
      joshi.adapter(Types.newParameterizedType(
      Set::class.java,
      String::class.java), emptySet(), "impressions")


  private val videoClicksAdapter: TypeAdapter<VastContent.VideoClicks> =
      joshi.adapter(VastContent.VideoClicks::class.java, emptySet(), "videoClicks")


  private val companionAdapter:
      TypeAdapter<OrientationAwareValue<VastContent.Companion>> =
      joshi.adapter(Types.newParameterizedType(
      OrientationAwareValue::class.java,
      VastContent.Companion::class.java), emptySet(), "companion")


  private val verificationsAdapter: TypeAdapter<List<VastContent.Verification>> =
      joshi.adapter(Types.newParameterizedType(
      List::class.java,
      VastContent.Verification::class.java), emptySet(), "verifications")


  private val adServingIdAdapter: TypeAdapter<String> = joshi.adapter(String::class.java,
      emptySet(), "adServingId")


  private val universalAdIdsAdapter: TypeAdapter<List<VastContent.UniversalAdId>> =
      joshi.adapter(Types.newParameterizedType(List::class.java, VastContent.UniversalAdId::class.java), emptySet(), "universalAdIds")


  /**
   * Keys may arrive in any order. A repeated key overwrites the earlier value. A JSON null for a
   * required key throws at once via unexpectedNull, while a required key that never appears throws
   * only after endObject via missingProperty. verifications and adServingId accept both absence
   * and null, and pass null on.
   */
  override fun fromJson(reader: JsonReader): VastContent {
    var eventTracking: VastContent.EventTracking? = null
    var media: OrientationAwareValue<VastContent.Media>? = null
    var impressions: Set<String>? = null
    var videoClicks: VastContent.VideoClicks? = null
    // Error calls for this field pass companion_ first and companion second; the second matches
    // the JSON key.
    var companion_: OrientationAwareValue<VastContent.Companion>? = null
    var errorTrackers: Set<String>? = null
    var verifications: List<VastContent.Verification>? = null
    var adServingId: String? = null
    var universalAdIds: List<VastContent.UniversalAdId>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For example, the key videoClicks yields 3 and lands in the videoClicks branch, and a key
      // not in options yields -1.
      when (reader.selectName(options)) {
        0 -> {
          eventTracking = eventTrackingAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "eventTracking", "eventTracking", reader)
        }
        1 -> {
          media = mediaAdapter.fromJson(reader) ?: throw Util.unexpectedNull("media", "media",
              reader)
        }
        2 -> {
          impressions = impressionsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "impressions", "impressions", reader)
        }
        3 -> {
          videoClicks = videoClicksAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "videoClicks", "videoClicks", reader)
        }
        4 -> {
          companion_ = companionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("companion_",
              "companion", reader)
        }
        5 -> {
          // Decoded with the impressions adapter, so the value must be a JSON array of strings,
          // just as impressions is.
          errorTrackers = impressionsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "errorTrackers", "errorTrackers", reader)
        }
        6 -> {
          // No null check: an explicit null leaves verifications null, the same result as the key
          // being absent.
          verifications = verificationsAdapter.fromJson(reader)
        }
        7 -> {
          // As with verifications, a JSON null is stored as null instead of throwing.
          adServingId = adServingIdAdapter.fromJson(reader)
        }
        8 -> {
          universalAdIds = universalAdIdsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "universalAdIds", "universalAdIds", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and the value are skipped, so the reader is left at the next name and
          // hasNext stays in step with the object.
          reader.skipValue()
        }
      }
    }
    // The object is fully consumed before any required-field check. A failure below is therefore
    // reported with the reader already past the closing brace.
    reader.endObject()
    // Arguments are checked in this order, so the first absent required field listed is the one
    // reported. For example, an object with every key except companion and universalAdIds fails on
    // companion.
    return VastContent(
        eventTracking = eventTracking ?: throw Util.missingProperty("eventTracking", "eventTracking", reader),
        media = media ?: throw Util.missingProperty("media", "media", reader),
        impressions = impressions ?: throw Util.missingProperty("impressions", "impressions",
            reader),
        videoClicks = videoClicks ?: throw Util.missingProperty("videoClicks", "videoClicks",
            reader),
        companion = companion_ ?: throw Util.missingProperty("companion_", "companion", reader),
        errorTrackers = errorTrackers ?: throw Util.missingProperty("errorTrackers", "errorTrackers", reader),
        verifications = verifications,
        adServingId = adServingId,
        universalAdIds = universalAdIds ?: throw Util.missingProperty("universalAdIds", "universalAdIds", reader),
        )
  }

  /**
   * A null value throws instead of writing JSON null. All nine keys are written every time,
   * including verifications and adServingId when they are null. In that case what appears is up to
   * their adapters and the writer.
   */
  fun writeVastContent(writer: JsonWriter, value: VastContent?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("eventTracking")
    eventTrackingAdapter.toJson(writer, value.eventTracking)
    writer.name("media")
    mediaAdapter.toJson(writer, value.media)
    writer.name("impressions")
    impressionsAdapter.toJson(writer, value.impressions)
    writer.name("videoClicks")
    videoClicksAdapter.toJson(writer, value.videoClicks)
    writer.name("companion")
    companionAdapter.toJson(writer, value.companion)
    writer.name("errorTrackers")
    impressionsAdapter.toJson(writer, value.errorTrackers)
    writer.name("verifications")
    verificationsAdapter.toJson(writer, value.verifications)
    writer.name("adServingId")
    adServingIdAdapter.toJson(writer, value.adServingId)
    writer.name("universalAdIds")
    universalAdIdsAdapter.toJson(writer, value.universalAdIds)
    writer.endObject()
  }

  /**
   * Forwards to writeVastContent, so toJson follows the same rule for null values.
   */
  override fun toJson(writer: JsonWriter, value: VastContent?) {
    writeVastContent(writer, value)
  }

  /**
   * The capacity of 33 equals the label's length: a 21-character prefix, 11 characters of type
   * name and the closing parenthesis.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("VastContent").append(')')
  }
}
