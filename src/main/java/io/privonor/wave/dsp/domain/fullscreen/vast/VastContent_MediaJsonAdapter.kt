/*
 * Reads and writes a VastContent.Media as a JSON object with the keys id, adId, type and url. id
 * is optional and may be null; the other three are required strings. One string adapter serves
 * adId, type and url alike, and idAdapter handles the nullable id. Required fields are checked
 * after endObject, and writeMedia writes all four keys in order.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Util

class VastContent_MediaJsonAdapter(
  joshi: Moshi,
) : TypeAdapter<VastContent.Media>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "adId",
      "type",
      "url",
      )


  /**
   * Nullable adapter, so a JSON null id is stored as null instead of throwing.
   */
  private val idAdapter: TypeAdapter<String?> = joshi.adapter(String::class.java,
      emptySet(), "id")


  /**
   * Shared by adId, type and url, even though it was looked up with the name adId.
   */
  private val stringAdapter: TypeAdapter<String> = joshi.adapter(String::class.java,
      emptySet(), "adId")


  override fun fromJson(reader: JsonReader): VastContent.Media {
    var id: String? = null
    var adId: String? = null
    var type: String? = null
    var url: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // No null check: an absent id and a null id both end up as null.
          id = idAdapter.fromJson(reader)
        }
        1 -> {
          adId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adId", "adId",
              reader)
        }
        2 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
        }
        3 -> {
          // A null url throws here, at once.
          url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skip the unknown key and its value, keeping the reader aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, an object holding only adId and url fails on the type check, because only id
    // may be missing.
    return VastContent.Media(
        id = id,
        adId = adId ?: throw Util.missingProperty("adId", "adId", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        url = url ?: throw Util.missingProperty("url", "url", reader),
        )
  }

  /**
   * A null Media throws. The id key is written even when id is null.
   */
  fun writeMedia(writer: JsonWriter, value: VastContent.Media?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    idAdapter.toJson(writer, value.id)
    writer.name("adId")
    stringAdapter.toJson(writer, value.adId)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("url")
    stringAdapter.toJson(writer, value.url)
    writer.endObject()
  }

  override fun toJson(writer: JsonWriter, value: VastContent.Media?) {
    writeMedia(writer, value)
  }

  /**
   * The capacity of 39 equals the label's length: 21 for the prefix, 17 for the type name and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("VastContent.Media").append(')')
  }
}
