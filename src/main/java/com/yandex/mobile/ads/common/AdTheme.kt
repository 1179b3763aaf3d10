package com.yandex.mobile.ads.common

/**
 * A theme in which an ad is demonstrated.
 */
enum class AdTheme(private val value: String) {
    /**
     * A light theme.
     */
    LIGHT("light"),

    /**
     * A dark theme.
     */
    DARK("dark");
}
