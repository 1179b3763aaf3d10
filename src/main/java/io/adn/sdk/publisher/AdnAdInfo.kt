/*
 * Pairs an ad's placement with its ad id, which may be null.
 */
package io.adn.sdk.publisher

data class AdnAdInfo(val placement: AdnAdPlacement, val adId: String?)
