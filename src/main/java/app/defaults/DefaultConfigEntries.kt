package app.defaults

import app.config.InitConfig

/** The keyed config values the SDK starts with; the remote config may replace each. */
fun defaultConfigEntries(): Map<String, String> = mapOf(InitConfig.EVROVEL_CLASS to "com.evrovel.sdk.EvrovelPlugin")
