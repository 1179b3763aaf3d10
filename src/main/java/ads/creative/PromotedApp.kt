package ads.creative

/** The app an ad promotes, as the bid describes it. */
class PromotedApp(
    private val packageName: String?,
    private val rating: Float?,
    private val costPerClick: Int?,
    private val costPerImpression: Int?,
) {
    fun packageName(): String? = packageName

    fun rating(): Float? = rating

    fun costPerClick(): Int? = costPerClick

    fun costPerImpression(): Int? = costPerImpression
}
