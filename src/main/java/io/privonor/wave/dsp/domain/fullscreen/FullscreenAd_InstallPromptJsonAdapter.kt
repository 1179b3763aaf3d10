/*
 * Converts FullscreenAd.InstallPrompt to and from a JSON object with three string keys: adId, url
 * and params. fromJson walks the object's keys and matches each one against options. It reads
 * every value through the one shared string adapter and builds the result only after the closing
 * brace is consumed. toJson writes the same three keys in a fixed order. All three keys are
 * required, and none may be null.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Util

class FullscreenAd_InstallPromptJsonAdapter(
    joshi: Moshi
) : TypeAdapter<FullscreenAd.InstallPrompt>() {
    /**
     * The order of these names fixes the indices 0 to 2 that selectName returns in fromJson, so
     * reordering them without changing the when branches would put values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.Companion.of("adId", "url", "params")

    /**
     * One adapter serves all three fields because each one is a String.
     */
    private val stringAdapter: TypeAdapter<String> =
        joshi.adapter(String::class.java, NoAnnotations.emptySet(), "adId")

    override fun fromJson(reader: JsonReader): FullscreenAd.InstallPrompt {
        var adId: String? = null
        var url: String? = null
        var params: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown key yields -1 and is skipped together with its value, so extra keys are
            // ignored. A repeated key overwrites the value read earlier.
            when (reader.selectName(this.options)) {
                // An explicit JSON null fails at once and names the key.
                0 -> adId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adId", "adId", reader)
                1 -> url = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                2 -> params = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params", "params", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Absent keys are only detected here, after endObject. For example, {"adId":"a","url":"u"}
        // gets through the loop but fails on params.
        return FullscreenAd.InstallPrompt(
            adId = adId ?: throw Util.missingProperty("adId", "adId", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader),
            params = params ?: throw Util.missingProperty("params", "params", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: FullscreenAd.InstallPrompt?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("adId")
        this.stringAdapter.toJson(writer, value.adId)
        writer.name("url")
        this.stringAdapter.toJson(writer, value.url)
        writer.name("params")
        this.stringAdapter.toJson(writer, value.params)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(" + "FullscreenAd.InstallPrompt" + ')'
}
