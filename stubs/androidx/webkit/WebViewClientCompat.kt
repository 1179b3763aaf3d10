// Stand-in for androidx.webkit.WebViewClientCompat (Google's AndroidX WebKit library, not served
// from Maven Central): a WebViewClient whose callbacks the platform WebView calls as they are.
package androidx.webkit

import android.webkit.WebViewClient

open class WebViewClientCompat : WebViewClient()
