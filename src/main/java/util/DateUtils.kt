package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import util.utcNow as utcNowText

/** Dates as the session bookkeeping keeps them: ISO 8601 in UTC, like [utcNowText]. */
object DateUtils {
    fun utcNow(): String = utcNowText()

    fun currentDate(): String = utcNowText()

    fun utcDate(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(date)

    /** Whole seconds elapsed since [startMillis], a System.currentTimeMillis() reading. */
    fun elapsedSince(startMillis: Long): Long = durationSince(startMillis).toLong() / 1000
}
