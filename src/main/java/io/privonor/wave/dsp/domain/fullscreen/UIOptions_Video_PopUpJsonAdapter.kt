/*
 * Converts UIOptions.Video.PopUp to and from a JSON object with five keys: title, icon, rating,
 * timeout and minimizeTimeout. title, icon, timeout and minimizeTimeout are required, and rating
 * is optional. fromJson keeps each value in a local holder while it reads keys in any order, then
 * checks the required fields after the object ends and builds the PopUp. The two numeric fields
 * share one long adapter, so they are read and written the same way, and toJson emits the five
 * keys in a fixed order.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.Util
import io.privonor.wave.dsp.domain.ImageResource

class UIOptions_Video_PopUpJsonAdapter(joshi: Moshi) : JsonAdapter<UIOptions.Video.PopUp>() {
    /**
     * The indices are 0 for title, 1 for icon, 2 for rating, 3 for timeout and 4 for
     * minimizeTimeout, and the when branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf<String>(
            "title",
            "icon",
            "rating",
            "timeout",
            "minimizeTimeout"
        )
    )

    /**
     * title and rating both use a String adapter, but only title is checked for null.
     */
    private val titleAdapter: JsonAdapter<String> = joshi.adapter(
        String::class.java,
        NoAnnotations.emptySet(),
        "title"
    )


    private val iconAdapter: JsonAdapter<ImageResource> = joshi.adapter(
        ImageResource::class.java,
        NoAnnotations.emptySet(),
        "icon"
    )


    /**
     * rating's value is assigned without any null check, so it may end up null.
     */
    private val ratingAdapter: JsonAdapter<String> = joshi.adapter(
        String::class.java,
        NoAnnotations.emptySet(),
        "rating"
    )

    // shared by "timeout" and "minimizeTimeout"
    private val timeoutAdapter: JsonAdapter<Long> = joshi.adapter(
        Long::class.javaPrimitiveType,
        NoAnnotations.emptySet(),
        "timeout"
    )

    override fun fromJson(reader: JsonReader): UIOptions.Video.PopUp {
        var title: String? = null
        var icon: ImageResource? = null
        var rating: String? = null
        var timeout: Long? = null
        var minimizeTimeout: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The value -1 marks a key that is not listed above, and it is skipped along with its
            // value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    val titleNew =
                        titleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title", reader)
                    title = titleNew
                }
                1 -> {
                    val iconNew =
                        iconAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icon", "icon", reader)
                    icon = iconNew
                }
                2 -> rating = ratingAdapter.fromJson(reader)
                3 -> {
                    // A null timeout throws unexpectedNull, naming timeout as the key.
                    val timeoutNew =
                        timeoutAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "timeout",
                            "timeout",
                            reader
                        )
                    timeout = timeoutNew
                }
                4-> {
                    // minimizeTimeout uses timeoutAdapter but reports nulls under its own name, so
                    // the error message still identifies the correct key.
                    minimizeTimeout = timeoutAdapter.fromJson(reader)?: throw Util.unexpectedNull(
                    "minimizeTimeout",
                    "minimizeTimeout",
                    reader
                )
                }
            }
        }
        reader.endObject()
        // Missing required keys are checked in argument order. For {"title":"x","timeout":3}, the
        // icon check throws first, before minimizeTimeout is checked.
        return UIOptions.Video.PopUp(
            title ?: throw Util.missingProperty("title", "title", reader),
            icon ?: throw Util.missingProperty("icon", "icon", reader),
            rating,
            timeout ?: throw Util.missingProperty("timeout", "timeout", reader),
            minimizeTimeout ?: throw Util.missingProperty("minimizeTimeout", "minimizeTimeout", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: UIOptions.Video.PopUp?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All five keys are always written, and rating is passed to its adapter even when it is
        // null.
        writer.beginObject()
        writer.name("title")
        titleAdapter.toJson(writer, value.title)
        writer.name("icon")
        iconAdapter.toJson(writer, value.icon)
        writer.name("rating")
        ratingAdapter.toJson(writer, value.rating)
        writer.name("timeout")
        timeoutAdapter.toJson(writer, value.timeout)
        writer.name("minimizeTimeout")
        timeoutAdapter.toJson(writer, value.minimizeTimeout)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "UIOptions.Video.PopUp" + ')'
    }
}
