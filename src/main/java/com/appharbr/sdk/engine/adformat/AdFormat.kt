package com.appharbr.sdk.engine.adformat

/** The format of a verified ad. */
enum class AdFormat {
    BANNER,
}
