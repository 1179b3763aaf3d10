/*
 * Reads and writes a VastContent.Companion.Html as a JSON object with the keys content,
 * eventTracking, clickThrough and clickTracking, each handled by an adapter taken from joshi.
 * fromJson gathers values in nullable locals while reading keys in any order, then builds the Html
 * after endObject. writeHtml emits the four keys in a fixed order and refuses a null value.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Types
import io.privonor.wave.Util

class VastContent_Companion_HtmlJsonAdapter(
  joshi: Moshi,
) : TypeAdapter<VastContent.Companion.Html>() {
  /**
   * The indexes 0 to 3 of these names are the branch numbers in fromJson, and -1 means a name not
   * listed.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "content",
      "eventTracking",
      "clickThrough",
      "clickTracking",
      )


  private val contentAdapter: TypeAdapter<String> = joshi.adapter(String::class.java,
      emptySet(), "content")


  private val eventTrackingAdapter: TypeAdapter<VastContent.EventTracking> =
      joshi.adapter(VastContent.EventTracking::class.java, emptySet(),
  "eventTracking")


  /**
   * Declared as String?, so a JSON null is accepted. clickThrough is the only field read without a
   * null check.
   */
  private val clickThroughAdapter: TypeAdapter<String?> =
      joshi.adapter(String::class.java, emptySet(),
      "clickThrough")


  /**
   * clickTracking must be a JSON array of strings; a null array throws during reading.
   */
  private val clickTrackingAdapter: TypeAdapter<Set<String>> =
      joshi.adapter(Types.newParameterizedType(
      Set::class.java,
      String::class.java), emptySet(), "clickTracking")


  override fun fromJson(reader: JsonReader): VastContent.Companion.Html {
    var content: String? = null
    var eventTracking: VastContent.EventTracking? = null
    var clickThrough: String? = null
    var clickTracking: Set<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For example, the key clickTracking yields 3; an unknown key yields -1 and is skipped.
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null throws here at once. An absent content throws only when the Html is
          // built.
          content = contentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
              "content", reader)
        }
        1 -> {
          eventTracking = eventTrackingAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "eventTracking", "eventTracking", reader)
        }
        2 -> {
          clickThrough = clickThroughAdapter.fromJson(reader)
        }
        3 -> {
          clickTracking = clickTrackingAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "clickTracking", "clickTracking", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name keeps the reader on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // content, eventTracking and clickTracking must have appeared; clickThrough stays null if it
    // was absent or null.
    return VastContent.Companion.Html(
        content = content ?: throw Util.missingProperty("content", "content", reader),
        eventTracking = eventTracking ?: throw Util.missingProperty("eventTracking", "eventTracking", reader),
        clickThrough = clickThrough,
        clickTracking = clickTracking ?: throw Util.missingProperty("clickTracking", "clickTracking", reader),
        )
  }

  /**
   * Keys are written in the same order as the options table, and a null clickThrough is still
   * given its key.
   */
  fun writeHtml(writer: JsonWriter, value: VastContent.Companion.Html?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("content")
    contentAdapter.toJson(writer, value.content)
    writer.name("eventTracking")
    eventTrackingAdapter.toJson(writer, value.eventTracking)
    writer.name("clickThrough")
    clickThroughAdapter.toJson(writer, value.clickThrough)
    writer.name("clickTracking")
    clickTrackingAdapter.toJson(writer, value.clickTracking)
    writer.endObject()
  }

  override fun toJson(writer: JsonWriter, value: VastContent.Companion.Html?) {
    writeHtml(writer, value)
  }

  /**
   * The capacity of 48 is the label's length: 21 characters of prefix, 26 of type name and 1
   * closing parenthesis.
   */
  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("VastContent.Companion.Html").append(')')
  }
}
