package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import util.DateUtils

/** The dates a bid token and the diagnostic cache carry: now in UTC, and in the device's zone. */
object CurrentDates {
    fun now(): String = DateUtils.utcNow()

    fun utcDate(): String = DateUtils.utcNow()

    /** Local time with its UTC offset, e.g. 2024-05-01T12:15:30.123+0200. */
    fun localDate(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())
}
