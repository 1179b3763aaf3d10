/*
 * Models where a click leads for native and fullscreen ads, with a nullable url and click trackers
 * behind one interface so isValid handles both variants alike.
 */
package ads.creative

sealed interface ClickThroughTarget {
    /**
     * A null or blank url makes isValid return false before any tracker is checked.
     */
    val url: String?
    fun getClickTrackers(): List<String>

    /**
     * Click trackers stay private and are reachable only through getClickTrackers.
     */
    data class Native(
        override val url: String?,
        private val clickTrackers: List<String>,
        val shouldOpenInAppBrowser: Boolean,
        val postClickTrackers: List<String>
    ) : ClickThroughTarget {
        override fun getClickTrackers(): List<String> = clickTrackers
    }

    data class Fullscreen(
        override val url: String?,
        private val clickTrackers: List<String>,
        val redirectionTrackers: List<String>
    ) : ClickThroughTarget {
        override fun getClickTrackers(): List<String> = clickTrackers
    }
}
