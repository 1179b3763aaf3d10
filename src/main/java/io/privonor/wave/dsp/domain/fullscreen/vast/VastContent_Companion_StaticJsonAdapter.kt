/*
 * Maps a VastContent.Companion.Static to and from a JSON object with the keys resource,
 * eventTracking, clickThrough and clickTracking. The resource is an ImageResource handled by its
 * own adapter from joshi. fromJson reads keys in any order into nullable locals and builds the
 * Static only after endObject, requiring every field except clickThrough. writeStatic writes the
 * four keys in a fixed order and throws for a null value.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Types
import io.privonor.wave.Util
import io.privonor.wave.dsp.domain.ImageResource

class VastContent_Companion_StaticJsonAdapter(
  joshi: Moshi,
) : TypeAdapter<VastContent.Companion.Static>() {
  /**
   * The order matters: the index of each name is the number matched by the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "resource",
      "eventTracking",
      "clickThrough",
      "clickTracking",
      )


  /**
   * The resource value is a nested object whose format is set by the ImageResource adapter, not by
   * this one.
   */
  private val resourceAdapter: TypeAdapter<ImageResource> =
      joshi.adapter(ImageResource::class.java, emptySet(),
  "resource")


  private val eventTrackingAdapter: TypeAdapter<VastContent.EventTracking> =
      joshi.adapter(VastContent.EventTracking::class.java, emptySet(),
  "eventTracking")


  /**
   * String? adapter, so clickThrough tolerates both a JSON null and a missing key.
   */
  private val clickThroughAdapter: TypeAdapter<String?> =
      joshi.adapter(String::class.java, emptySet(),
      "clickThrough")


  private val clickTrackingAdapter: TypeAdapter<Set<String>> =
      joshi.adapter(Types.newParameterizedType(
      Set::class.java,
      String::class.java), emptySet(), "clickTracking")


  override fun fromJson(reader: JsonReader): VastContent.Companion.Static {
    var resource: ImageResource? = null
    var eventTracking: VastContent.EventTracking? = null
    var clickThrough: String? = null
    var clickTracking: Set<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For example, the key resource gives 0 and goes to the resource branch.
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null resource fails immediately, while a missing one fails only after the
          // whole object is read.
          resource = resourceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("resource",
              "resource", reader)
        }
        1 -> {
          eventTracking = eventTrackingAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "eventTracking", "eventTracking", reader)
        }
        2 -> {
          clickThrough = clickThroughAdapter.fromJson(reader)
        }
        3 -> {
          // clickTracking is a set, so after reading, any repeated strings in the JSON array
          // appear once.
          clickTracking = clickTrackingAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "clickTracking", "clickTracking", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unknown pair is skipped whole, so the next hasNext sees the following key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Fields are checked in argument order, so a missing resource is reported before a missing
    // eventTracking.
    return VastContent.Companion.Static(
        resource = resource ?: throw Util.missingProperty("resource", "resource", reader),
        eventTracking = eventTracking ?: throw Util.missingProperty("eventTracking", "eventTracking", reader),
        clickThrough = clickThrough,
        clickTracking = clickTracking ?: throw Util.missingProperty("clickTracking", "clickTracking", reader),
        )
  }

  /**
   * Throws for a null Static. Otherwise the keys appear in the order of the options table.
   */
  fun writeStatic(writer: JsonWriter, value: VastContent.Companion.Static?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("resource")
    resourceAdapter.toJson(writer, value.resource)
    writer.name("eventTracking")
    eventTrackingAdapter.toJson(writer, value.eventTracking)
    writer.name("clickThrough")
    clickThroughAdapter.toJson(writer, value.clickThrough)
    writer.name("clickTracking")
    clickTrackingAdapter.toJson(writer, value.clickTracking)
    writer.endObject()
  }

  override fun toJson(writer: JsonWriter, value: VastContent.Companion.Static?) {
    writeStatic(writer, value)
  }

  /**
   * The capacity of 50 is the label's length: 21 for the prefix, 28 for the type name and 1 for
   * the parenthesis.
   */
  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("VastContent.Companion.Static").append(')')
  }
}
