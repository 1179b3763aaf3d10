package com.appharbr.sdk.engine

/** The ad SDKs whose ads are verified; NONE when no SDK is known. */
enum class AdSdk {
    GAM,
    PREBID_LIFE360,
    NONE,
}
