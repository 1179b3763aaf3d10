package ads.creative

/** A VAST offset: a point in time ("00:00:05.000") or a share of the duration ("25%"). */
sealed class VastOffset {
    data class Time(val millis: Long) : VastOffset()

    data class Percent(val percent: Int) : VastOffset()
}
