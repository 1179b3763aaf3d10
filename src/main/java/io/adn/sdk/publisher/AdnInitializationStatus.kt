/*
 * The two outcomes an SDK initialization can report: success or failure.
 */
package io.adn.sdk.publisher

enum class AdnInitializationStatus {
    Success,
    Failure,
}
