/*
 * Holds a regex that matches names such as cpu0, and a parser that splits a 5- or 6-digit string
 * into its first three digits and the remaining digits.
 */
package app.device

object CpuPatterns {
    val cpuRegex = Regex("cpu[0-9]+")

    fun parseIntPair(value: String): Pair<Int, Int>? {
        if (value.length !in 5..6 || !value.all { ch -> ch.isDigit() }) {
            return null
        }

        val left = value.take(3).toIntOrNull() ?: return null
        val right = value.substring(3).toIntOrNull() ?: return null
        return left to right
    }
}
