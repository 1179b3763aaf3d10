package com.moloco.sdk

/** The messages of SDK init. */
object Init {
    /** The server's answer to SDK init. */
    class SDKInitResponse
}
