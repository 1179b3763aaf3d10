/*
 * Checks that InstallReferrerParser takes the percent-encoded adn_cb callback from a referrer and
 * fills in its install-time placeholder. It also checks that the parser reports NotFound when
 * there is no adn_cb.
 */
package app.ads

import ads.creative.ReferrerResult
import com.android.installreferrer.api.ReferrerDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallReferrerParserTest {
    @Test
    fun callbackTokenIsFoundWithTheInstallTimeFilledIn() {
        val referrer = "utm_source=ads&adn_cb=https%3A%2F%2Ft.test%2Fi%3Fat%3D%5BINSTALLED_AT%5D"

        val result = InstallReferrerParser.parseReferrer(ReferrerDetails(referrer, 1234))

        // The 1234 passed to ReferrerDetails replaces the placeholder in the decoded callback URL.
        assertEquals(ReferrerResult.Found("https://t.test/i?at=1234"), result)
    }

    @Test
    fun referrerWithoutCallbackIsNotFound() {
        val result = InstallReferrerParser.parseReferrer(ReferrerDetails("utm_source=ads", 1234))

        assertEquals(ReferrerResult.NotFound, result)
    }
}
