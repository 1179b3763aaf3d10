/*
 * Converts a VastContent.Companion.IFrame to and from a JSON object holding content,
 * eventTracking, clickThrough and clickTracking. Each key has its own adapter taken from joshi
 * once, at construction. Reading stores each recognised key in a local, skips unknown keys and
 * checks required fields only after the object ends. Writing always emits the four keys in one
 * order and rejects a null IFrame.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Types
import io.privonor.wave.Util

class VastContent_Companion_IFrameJsonAdapter(
  joshi: Moshi,
) : TypeAdapter<VastContent.Companion.IFrame>() {
  /**
   * selectName returns a name's index in this list, and that index picks the branch in fromJson.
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
   * The nullable type lets clickThrough be read as null without an error, unlike the other three
   * fields.
   */
  private val clickThroughAdapter: TypeAdapter<String?> =
      joshi.adapter(String::class.java, emptySet(),
      "clickThrough")


  /**
   * Lookup by the parameterized type Set<String>, so clickTracking is read and written as an array
   * of strings.
   */
  private val clickTrackingAdapter: TypeAdapter<Set<String>> =
      joshi.adapter(Types.newParameterizedType(
      Set::class.java,
      String::class.java), emptySet(), "clickTracking")


  override fun fromJson(reader: JsonReader): VastContent.Companion.IFrame {
    var content: String? = null
    var eventTracking: VastContent.EventTracking? = null
    var clickThrough: String? = null
    var clickTracking: Set<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For example, a key eventTracking gives 1. A key absent from options gives -1.
      when (reader.selectName(options)) {
        0 -> {
          // A null content throws here. A missing content is caught later, when the IFrame is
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
          // Dropping both the name and its value lets the loop continue with the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required field that never appeared throws missingProperty here; clickThrough may be null.
    return VastContent.Companion.IFrame(
        content = content ?: throw Util.missingProperty("content", "content", reader),
        eventTracking = eventTracking ?: throw Util.missingProperty("eventTracking", "eventTracking", reader),
        clickThrough = clickThrough,
        clickTracking = clickTracking ?: throw Util.missingProperty("clickTracking", "clickTracking", reader),
        )
  }

  /**
   * A null IFrame throws instead of producing JSON null. Otherwise all four keys are written,
   * clickThrough included even when it is null.
   */
  fun writeIFrame(writer: JsonWriter, value: VastContent.Companion.IFrame?) {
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

  override fun toJson(writer: JsonWriter, value: VastContent.Companion.IFrame?) {
    writeIFrame(writer, value)
  }

  /**
   * 50 is the label's exact length: a 21-character prefix, the 28-character type name and a
   * closing parenthesis.
   */
  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("VastContent.Companion.IFrame").append(')')
  }
}
