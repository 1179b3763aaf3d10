package config

import android.content.res.Configuration

/** Hashes a configuration: equal configurations, which pick the same resources, hash alike. */
object ConfigHasher {
    fun hash(config: Configuration): Int = config.hashCode()
}
