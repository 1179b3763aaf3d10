/*
 * Reads a callback value out of the Play install referrer string and stamps the install-begin time
 * into it, or reports NotFound when the callback key is absent.
 */
package app.ads

import ads.creative.ReferrerResult
import android.net.Uri
import com.android.installreferrer.api.ReferrerDetails

internal object InstallReferrerParser {

    fun parseReferrer(referrerDetails: ReferrerDetails): ReferrerResult {
        // The referrer is a bare query string, so a dummy scheme and host are prepended to let Uri
        // split it and decode the value.
        val tokenUrl = Uri.parse("scheme://referrer?${referrerDetails.installReferrer}")
            .getQueryParameter(INSTALL_REFERRER_CALLBACK_KEY)
            ?: return ReferrerResult.NotFound

        val filledTokenUrl = fillInstalledAt(
            tokenUrl = tokenUrl,
            referralTime = referrerDetails.installBeginTimestampSeconds,
        )

        return ReferrerResult.Found(token = filledTokenUrl)
    }

    /**
     * Every [INSTALLED_AT] occurrence gets the seconds value as decimal text; a value
     * "a[INSTALLED_AT]b" with timestamp 42 becomes "a42b".
     */
    private fun fillInstalledAt(tokenUrl: String, referralTime: Long) =
        tokenUrl.replace(INSTALL_REFERRED_AT_PATTERN, referralTime.toString())

    private val INSTALL_REFERRED_AT_PATTERN = Regex("\\[INSTALLED_AT]")

    private const val INSTALL_REFERRER_CALLBACK_KEY = "adn_cb"
}
