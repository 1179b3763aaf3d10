/*
 * A named extension entry carrying its list of custom event strings.
 */
package ads.creative

data class VastExtension(
    val name: String,
    val customEvents: List<String>
)
