/*
 * Converts a VastContent.UniversalAdId to and from a JSON object with two required string keys,
 * idRegistry and value. A single string adapter from joshi decodes and encodes both. fromJson
 * accepts the keys in any order, throws for a null or missing key, and builds the result after
 * endObject. writeUniversalAdId writes idRegistry first, then value.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Util

class VastContent_UniversalAdIdJsonAdapter(
  joshi: Moshi,
) : TypeAdapter<VastContent.UniversalAdId>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
      "idRegistry",
      "value",
      )


  /**
   * One adapter serves both fields, because both are non-null Strings.
   */
  private val stringAdapter: TypeAdapter<String> = joshi.adapter(String::class.java,
      emptySet(), "idRegistry")


  override fun fromJson(reader: JsonReader): VastContent.UniversalAdId {
    var idRegistry: String? = null
    var value_: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          idRegistry = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("idRegistry",
              "idRegistry", reader)
        }
        1 -> {
          // Errors for this field pass value_ first and value second; the second matches the JSON
          // key.
          value_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value_", "value",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both halves of an unknown pair leaves the reader on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both keys must have appeared. For example, an object with only idRegistry fails here on
    // value.
    return VastContent.UniversalAdId(
        idRegistry = idRegistry ?: throw Util.missingProperty("idRegistry", "idRegistry", reader),
        value = value_ ?: throw Util.missingProperty("value_", "value", reader),
        )
  }

  /**
   * Throws for a null value instead of writing JSON null.
   */
  fun writeUniversalAdId(writer: JsonWriter,
      value: VastContent.UniversalAdId?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("idRegistry")
    stringAdapter.toJson(writer, value.idRegistry)
    writer.name("value")
    stringAdapter.toJson(writer, value.value)
    writer.endObject()
  }

  override fun toJson(writer: JsonWriter, value: VastContent.UniversalAdId?) {
    writeUniversalAdId(writer, value)
  }

  /**
   * The capacity of 47 equals the label's length: 21 for the prefix, 25 for the type name and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("VastContent.UniversalAdId").append(')')
  }
}
