package com.moloco.sdk.internal.publisher.nativead.ui

/** The style of native ad UI. */
class NativeUiStyle

object NativeUiStyleProvider {
    object Defaults {
        @JvmStatic
        fun create(): NativeUiStyle = NativeUiStyle()
    }
}
