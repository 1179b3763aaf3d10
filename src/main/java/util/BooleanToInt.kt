package util

import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json

/**
 * Small shared helpers: booleans and fractions as the ints the backend expects, the SDK's Json
 * instance and random ids.
 */
object BooleanToInt {
    fun toInt(value: Boolean): Int = if (value) 1 else 0

    operator fun invoke(value: Boolean): Int = toInt(value)

    /** A 0..1 fraction as a whole percentage: 0.467f gives 47. */
    fun percent(fraction: Float): Int = (fraction * 100).roundToInt()

    /** Unknown keys are ignored and defaults are written, so payloads may grow on either side. */
    fun json(): Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    fun generateUuid(): String = UUID.randomUUID().toString()

    fun generateEventId(): String = createUuidV6String()
}
