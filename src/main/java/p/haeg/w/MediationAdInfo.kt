package p.haeg.w

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat

/** What a loaded ad is reported with: its SDK, the ad, its format, creative id and size. */
data class MediationAdInfo(
    val adSdk: AdSdk,
    val ad: Any,
    val adFormat: AdFormat,
    val creativeId: String?,
    private var sizeInfo: AdSizeInfo? = null,
) {
    fun setSizeInfo(sizeInfo: AdSizeInfo) {
        this.sizeInfo = sizeInfo
    }
}

data class AdSizeInfo(val adFormat: AdFormat, val width: Int, val height: Int)

/** An ad that could not be verified, and why. */
data class NotVerifiedEvent(
    val adFormat: AdFormat,
    val creativeId: String,
    val adView: Any?,
    val adSdk: AdSdk,
    val extraData: Any?,
    val ahListener: Any?,
    val reason: String,
)
