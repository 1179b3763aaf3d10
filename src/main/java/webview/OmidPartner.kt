package webview

import android.content.Context

/** The SDK as an Open Measurement partner, in the app's context. */
class OmidPartner(val context: Context)
