package io.adn.sdk.publisher

/** A failure as the publisher sees it: the error's name and its message. */
data class AdnError(val name: String, val message: String?)
