/*
 * Converts UIOptions.SkipButton.Countdown to and from a JSON object with two keys: a required type
 * and an optional hide flag. Each key goes through an adapter taken from the Moshi instance when
 * this adapter is built. Reading collects the values in local holders until the object ends and
 * then constructs the Countdown. Writing emits type and then hide.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.Util

class UIOptions_SkipButton_CountdownJsonAdapter(joshi: Moshi) : JsonAdapter<UIOptions.SkipButton.Countdown>() {

    /**
     * A key's position in this list is the index that selectName returns: type is 0 and hide is 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf<String>(
            "type",
            "hide"
        )
    )


    private val typeAdapter: JsonAdapter<UIOptions.SkipButton.Countdown.Type> = joshi.adapter(
        UIOptions.SkipButton.Countdown.Type::class.java,
        NoAnnotations.emptySet(),
        "type"
    )


    /**
     * The boxed Boolean class lets hide be null here, unlike the required hide flag in the EndCard
     * adapter.
     */
    private val hideAdapter: JsonAdapter<Boolean?> = joshi.adapter(
        Boolean::class.javaObjectType,
        NoAnnotations.emptySet(),
        "hide"
    )



    override fun fromJson(reader: JsonReader): UIOptions.SkipButton.Countdown {
        reader.beginObject()
        var type: UIOptions.SkipButton.Countdown.Type? = null
        var hide: Boolean? = null
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped along with their values, and a repeated key
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A null type in the JSON throws unexpectedNull at this point.
                    val typeNew = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "type",
                        "type",
                        reader
                    )
                    type = typeNew
                }
                1 -> {
                    hide = hideAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // If type is still null here, the key never appeared, so missingProperty is thrown. hide
        // may remain null.
        return UIOptions.SkipButton.Countdown(
            type ?: throw Util.missingProperty("type", "type", reader),
            hide
        )
    }

    override fun toJson(writer: JsonWriter, value: UIOptions.SkipButton.Countdown?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("hide")
        hideAdapter.toJson(writer, value.hide)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "UIOptions.SkipButton.Countdown" + ')'
    }
}
