package io.adn.sdk.publisher.inappbrowser

/** A browser page the SDK prepared for a click; the publisher's launcher shows it. */
interface AdnInAppBrowser {
    val url: String

    fun show()
}

/** Handed in by the publisher: opens internal deeplinks and shows in-app browser pages. */
interface AdnInAppBrowserLauncher {
    fun isInternalDeeplink(url: String): Boolean

    fun openInternalDeeplink(url: String)

    fun open(browser: AdnInAppBrowser)
}
