package util

import java.security.SecureRandom
import java.util.Date

private val random = SecureRandom()

/** Milliseconds between the 1582-10-15 Gregorian epoch of UUID timestamps and the Unix epoch. */
private const val GREGORIAN_OFFSET_MS = 12_219_292_800_000L

/** The current time in UTC as ISO 8601 with milliseconds, e.g. 2024-05-01T10:15:30.123Z. */
fun utcNow(): String = DateUtils.utcDate(Date())

/** Milliseconds elapsed since [startMillis], a System.currentTimeMillis() reading. */
fun durationSince(startMillis: Long): Double = (System.currentTimeMillis() - startMillis).toDouble()

/**
 * A time-ordered UUID (RFC 9562 version 6): the 60-bit count of 100 ns intervals since the
 * Gregorian epoch, most significant bits first, then a random clock sequence and node.
 */
fun createUuidV6String(): String {
    val ticks = (System.currentTimeMillis() + GREGORIAN_OFFSET_MS) * 10_000L + random.nextInt(10_000)
    val timeHigh = (ticks ushr 12) and 0xFFFF_FFFF_FFFFL
    val timeLow = ticks and 0xFFFL
    val mostSig = (timeHigh shl 16) or (0x6L shl 12) or timeLow
    val leastSig = (random.nextLong() and 0x3FFF_FFFF_FFFF_FFFFL) or Long.MIN_VALUE
    return java.util.UUID(mostSig, leastSig).toString()
}
