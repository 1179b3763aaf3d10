/*
 * Reads and writes the top-level UIOptions JSON object by passing each of its three properties to
 * an adapter that is taken from the Moshi instance once, at construction. fromJson walks the
 * object's keys and stores each value in a local holder. It builds UIOptions only after the
 * closing brace, so video and endCard are required, while isPlayStoreOverlayEnabled may be absent
 * or null. toJson writes the same three keys in a fixed order.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.Util

class UIOptionsJsonAdapter(joshi: Moshi) : JsonAdapter<UIOptions>() {
    /**
     * The position of each key here is the index that selectName returns in fromJson: 0 is video,
     * 1 is endCard and 2 is isPlayStoreOverlayEnabled. Reordering this list without also changing
     * the when branches would send values to the wrong adapter.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf<String>(
            "video",
            "endCard",
            "isPlayStoreOverlayEnabled"
        )
    )

    private val videoAdapter: JsonAdapter<UIOptions.Video> = joshi.adapter(
        UIOptions.Video::class.java,
        NoAnnotations.emptySet(),
        "video"
    )


    private val endCardAdapter: JsonAdapter<UIOptions.EndCard> = joshi.adapter(
        UIOptions.EndCard::class.java,
        NoAnnotations.emptySet(),
        "endCard"
    )


    /**
     * The adapter is requested for the boxed Boolean class so that it can hold null, which fits
     * the optional overlay flag.
     */
    private val playStoreOverlayEnabledAdapter: JsonAdapter<Boolean?> = joshi.adapter(
        Boolean::class.javaObjectType,
        NoAnnotations.emptySet(),
        "isPlayStoreOverlayEnabled"
    )


    override fun fromJson(reader: JsonReader): UIOptions {
        var video: UIOptions.Video? = null
        var endCard: UIOptions.EndCard? = null
        var isPlayStoreOverlayEnabled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key that is not in options, and that key's name and
            // value are skipped, so unknown fields are ignored. If a key appears twice, the later
            // value overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for video fails here with unexpectedNull, while an
                    // absent video key is caught later as missingProperty.
                    val videoNew =
                        videoAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "video",
                            "video",
                            reader
                        )
                    video = videoNew
                }
                1 -> {
                    val endCardNew =
                        endCardAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "endCard",
                            "endCard",
                            reader
                        )
                    endCard = endCardNew
                }
                2 -> isPlayStoreOverlayEnabled = playStoreOverlayEnabledAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Required properties are checked only after endObject. For example, {"endCard":{...}}
        // without video reads the whole object and then throws missingProperty for video.
        return UIOptions(
            video ?: throw Util.missingProperty("video", "video", reader),
            endCard ?: throw Util.missingProperty("endCard", "endCard", reader),
            isPlayStoreOverlayEnabled
        )
    }

    override fun toJson(writer: JsonWriter, value: UIOptions?) {
        // A null value cannot be written directly, so callers who want null output must wrap this
        // adapter.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("video")
        videoAdapter.toJson(writer, value.video)
        writer.name("endCard")
        endCardAdapter.toJson(writer, value.endCard)
        writer.name("isPlayStoreOverlayEnabled")
        playStoreOverlayEnabledAdapter.toJson(writer, value.isPlayStoreOverlayEnabled)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "UIOptions" + ')'
    }
}
