/*
 * The mediation types the SDK knows; NONE is the only one declared.
 */
package io.adn.sdk.publisher

enum class AdnMediationType {
    NONE,
}
