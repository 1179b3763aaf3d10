package ads.creative

/** A click inside a page session of an HTML ad. */
class PageClickEvent(
    private val eventName: String,
    private val clickIndex: Int,
    private val pageIndex: Int,
    private val pageUrl: String?,
    private val timeSpent: Long,
) {
    fun eventName(): String = eventName

    fun clickIndex(): Int = clickIndex

    fun pageIndex(): Int = pageIndex

    fun pageUrl(): String? = pageUrl

    fun timeSpent(): Long = timeSpent
}
