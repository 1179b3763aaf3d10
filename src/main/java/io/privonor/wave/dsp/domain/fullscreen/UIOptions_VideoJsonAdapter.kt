/*
 * Reads and writes UIOptions.Video, whose four properties installButton, skipButton,
 * completionType and popUp are all optional. fromJson assigns whatever each sub-adapter returns
 * and does not check for null, so {} yields a Video with four null properties. Each property goes
 * to an adapter created once from the Moshi instance. Because no property is required, this
 * adapter raises neither missing-property nor unexpected-null errors of its own.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi

class UIOptions_VideoJsonAdapter(joshi: Moshi) : JsonAdapter<UIOptions.Video>() {

    /**
     * The order here maps to the when branches: 0 is installButton, 1 is skipButton, 2 is
     * completionType and 3 is popUp.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf<String>(
            "installButton",
            "skipButton",
            "completionType",
            "popUp"
        )
    )


    private val installButtonAdapter: JsonAdapter<UIOptions.Video.InstallButton> = joshi.adapter(
        UIOptions.Video.InstallButton::class.java,
        NoAnnotations.emptySet(),
        "installButton"
    )


    /**
     * This requests the same UIOptions.SkipButton type as the EndCard adapter, so both read skip
     * buttons through whatever adapter Moshi supplies for that type.
     */
    private val skipButtonAdapter: JsonAdapter<UIOptions.SkipButton> = joshi.adapter(
        UIOptions.SkipButton::class.java,
        NoAnnotations.emptySet(),
        "skipButton"
    )

    private val completionTypeAdapter: JsonAdapter<UIOptions.Video.CompletionType> = joshi.adapter(
        UIOptions.Video.CompletionType::class.java,
        NoAnnotations.emptySet(),
        "completionType"
    )


    private val popUpAdapter: JsonAdapter<UIOptions.Video.PopUp> = joshi.adapter(
        UIOptions.Video.PopUp::class.java,
        NoAnnotations.emptySet(),
        "popUp"
    )


    override fun fromJson(reader: JsonReader): UIOptions.Video {
        reader.beginObject()
        var installButton: UIOptions.Video.InstallButton? = null
        var skipButton: UIOptions.SkipButton? = null
        var completionType: UIOptions.Video.CompletionType? = null
        var popUp: UIOptions.Video.PopUp? = null
        while (reader.hasNext()) {
            // Unknown keys are skipped, and a key repeated later in the object replaces the
            // earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> installButton = installButtonAdapter.fromJson(reader)
                1 -> skipButton = skipButtonAdapter.fromJson(reader)
                2 -> completionType = completionTypeAdapter.fromJson(reader)
                3 -> popUp = popUpAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // The arguments are positional, so their order must match the order of UIOptions.Video's
        // constructor parameters.
        return UIOptions.Video(installButton, skipButton, completionType, popUp)
    }

    override fun toJson(writer: JsonWriter, value: UIOptions.Video?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four keys are written even when a value is null, and the null is passed to that
        // property's adapter.
        writer.beginObject()
        writer.name("installButton")
        installButtonAdapter.toJson(writer, value.installButton)
        writer.name("skipButton")
        skipButtonAdapter.toJson(writer, value.skipButton)
        writer.name("completionType")
        completionTypeAdapter.toJson(writer, value.completionType)
        writer.name("popUp")
        popUpAdapter.toJson(writer, value.popUp)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "UIOptions.Video" + ')'
    }
}
