/*
 * Converts UIOptions.EndCard to and from a JSON object that has a required boolean hide and an
 * optional nested skipButton. Each value goes through an adapter built once from the supplied
 * Moshi instance, and skipButton goes to the adapter obtained for UIOptions.SkipButton.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.Util

class UIOptions_EndCardJsonAdapter(joshi: Moshi) : JsonAdapter<UIOptions.EndCard>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf<String>(
            "hide",
            "skipButton"
        )
    )

    /**
     * The adapter is requested for Boolean::class.java, which in Kotlin is the primitive boolean
     * class, and that fits hide being a required, non-null field.
     */
    private val hideAdapter: JsonAdapter<Boolean> = joshi.adapter(
        Boolean::class.java,
        NoAnnotations.emptySet(),
        "hide"
    )


    private val skipButtonAdapter: JsonAdapter<UIOptions.SkipButton> = joshi.adapter(
        UIOptions.SkipButton::class.java,
        NoAnnotations.emptySet(),
        "skipButton"
    )


    override fun fromJson(reader: JsonReader): UIOptions.EndCard {
        reader.beginObject()
        var hide: Boolean? = null
        var skipButton: UIOptions.SkipButton? = null
        while (reader.hasNext()) {
            // Per the options list, index 0 is hide and 1 is skipButton. The value -1 marks an
            // unknown key, which is skipped together with its value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // If hide is present but null, this throws unexpectedNull. hide stays null
                    // only when the key never appears, and the constructor call below then reports
                    // that as missingProperty.
                    val hideNew =
                        hideAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hide", "hide", reader)
                    hide = hideNew
                }
                1 -> {
                    // skipButton is optional, so a null or absent value leaves it null without
                    // raising an error.
                    skipButton = skipButtonAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return UIOptions.EndCard(
            hide ?: throw Util.missingProperty("hide", "hide", reader),
            skipButton
        )
    }

    override fun toJson(writer: JsonWriter, value: UIOptions.EndCard?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hide")
        hideAdapter.toJson(writer, value.hide)
        writer.name("skipButton")
        skipButtonAdapter.toJson(writer, value.skipButton)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "UIOptions.EndCard" + ')'
    }
}
