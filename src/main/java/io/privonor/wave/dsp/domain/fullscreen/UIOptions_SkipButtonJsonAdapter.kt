/*
 * Maps UIOptions.SkipButton to and from a JSON object with the keys type, timeout and countdown,
 * each handled by its own adapter taken from the Moshi instance at construction. fromJson accepts
 * the keys in any order, skips unknown ones and builds the value only after the object closes. Of
 * the three, only type is required. toJson always emits all three keys in the order type, timeout,
 * countdown.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.Util

class UIOptions_SkipButtonJsonAdapter(joshi: Moshi) : JsonAdapter<UIOptions.SkipButton>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf<String>(
            "type",
            "timeout",
            "countdown"
        )
    )

    private val typeAdapter: JsonAdapter<UIOptions.SkipButton.Type> = joshi.adapter(
        UIOptions.SkipButton.Type::class.java,
        NoAnnotations.emptySet(),
        "type"
    )


    /**
     * The adapter uses the boxed Long class, so a null or missing timeout stays null instead of
     * causing a failure.
     */
    private val timeoutAdapter: JsonAdapter<Long?> = joshi.adapter(
        Long::class.javaObjectType,
        NoAnnotations.emptySet(),
        "timeout"
    )


    private val countdownAdapter: JsonAdapter<UIOptions.SkipButton.Countdown> = joshi.adapter(
        UIOptions.SkipButton.Countdown::class.java,
        NoAnnotations.emptySet(),
        "countdown"
    )


    override fun fromJson(reader: JsonReader): UIOptions.SkipButton {
        var type: UIOptions.SkipButton.Type? = null
        var timeout: Long? = null
        var countdown: UIOptions.SkipButton.Countdown? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The indices follow the options list: 0 is type, 1 is timeout and 2 is countdown.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for type throws unexpectedNull at once, while an absent type is
                    // reported only after endObject.
                    val typeNew =
                        typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                    type = typeNew
                }
                1 -> timeout = timeoutAdapter.fromJson(reader)
                2 -> countdown = countdownAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // For {"timeout":5}, type is still null at this point, so missingProperty is thrown for
        // type even though timeout was read.
        return UIOptions.SkipButton(
            type ?: throw Util.missingProperty("type", "type", reader),
            timeout,
            countdown
        )
    }

    override fun toJson(writer: JsonWriter, value: UIOptions.SkipButton?) {
        // Only non-null values can be written; passing null throws instead of emitting a JSON
        // null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("timeout")
        timeoutAdapter.toJson(writer, value.timeout)
        writer.name("countdown")
        countdownAdapter.toJson(writer, value.countdown)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "UIOptions.SkipButton" + ')'
    }
}
