/*
 * Converts UIOptions.Video.InstallButton to and from JSON with a required icon image, a required
 * timeout and an optional animationType. Each value goes through an adapter built from the Moshi
 * instance at construction, and icon uses the adapter for ImageResource. Reading accepts unknown
 * keys and any key order, then checks the required fields once the object is closed.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.Util
import io.privonor.wave.dsp.domain.ImageResource

class UIOptions_Video_InstallButtonJsonAdapter(joshi: Moshi) : JsonAdapter<UIOptions.Video.InstallButton>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf<String>(
            "icon",
            "timeout",
            "animationType"
        )
    )

    private val iconAdapter: JsonAdapter<ImageResource> = joshi.adapter(
        ImageResource::class.java,
        NoAnnotations.emptySet(),
        "icon"
    )


    /**
     * The adapter is requested for the primitive long class, which fits timeout being a required
     * number. A missing timeout key is reported by missingProperty in fromJson.
     */
    private val timeoutAdapter: JsonAdapter<Long> = joshi.adapter(
        Long::class.javaPrimitiveType,
        NoAnnotations.emptySet(),
        "timeout"
    )


    private val animationTypeAdapter: JsonAdapter<UIOptions.Video.InstallButton.AnimationType> = joshi.adapter(
        UIOptions.Video.InstallButton.AnimationType::class.java,
        NoAnnotations.emptySet(),
        "animationType"
    )


    override fun fromJson(reader: JsonReader): UIOptions.Video.InstallButton {
        reader.beginObject()
        var icon: ImageResource? = null
        var timeout: Long? = null
        var animationType: UIOptions.Video.InstallButton.AnimationType? = null
        while (reader.hasNext()) {
            // Index 0 is icon, 1 is timeout and 2 is animationType, while -1 skips an unknown key
            // together with its value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A null icon value in the JSON throws unexpectedNull at once, rather than
                    // waiting for the end of the object.
                    val iconNew =
                        iconAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icon", "icon", reader)
                    icon = iconNew
                }
                1 -> {
                    // timeout gets the same check: {"timeout":null} fails here, while a missing
                    // timeout fails after endObject.
                    val timeoutNew =
                        timeoutAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeout", "timeout", reader)
                    timeout = timeoutNew
                }
                2 -> animationType = animationTypeAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // The required checks run in argument order, so an object lacking both icon and timeout
        // reports icon first.
        return UIOptions.Video.InstallButton(
            icon ?: throw Util.missingProperty("icon", "icon", reader),
            timeout ?: throw Util.missingProperty("timeout", "timeout", reader),
            animationType
        )
    }

    override fun toJson(writer: JsonWriter, value: UIOptions.Video.InstallButton?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("icon")
        iconAdapter.toJson(writer, value.icon)
        writer.name("timeout")
        timeoutAdapter.toJson(writer, value.timeout)
        writer.name("animationType")
        // animationType may be null and is passed to its adapter unchanged.
        animationTypeAdapter.toJson(writer, value.animationType)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "UIOptions.Video.InstallButton" + ')'
    }
}
