/*
 * Lists the ad placements, each with the string value it carries.
 */
package io.adn.sdk.publisher

enum class AdnAdPlacement(val value: String) {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    NATIVE("native"),
}
