/*
 * Turns app, device and consent values into key-value pairs in a fixed order. Pairs whose value is
 * null are dropped, and the rest are URL-encoded and joined as the query string of the base URL.
 */
package urls

import app.device.AppInfoDataSource
import app.device.DeviceInfo
import app.device.PrivacyDataSource
import app.util.UrlEncoder

/** Builds the bid endpoint's URL with the app, device and privacy query parameters. */
class AdUrlBuilder(
    private val deviceInfo: DeviceInfo,
    private val appInfo: AppInfoDataSource,
    private val privacy: PrivacyDataSource,
) {
    fun build(baseUrl: String = BID_URL): String {
        val consent = privacy.getConsentState()
        val params = listOf(
            "bundle" to appInfo.getBundleId(),
            "app_version" to appInfo.getAppVersion(),
            "os" to "android",
            "os_version" to deviceInfo.getSdkVersion(),
            "model" to deviceInfo.getModel(),
            "gdpr" to if (consent.gdprApplies) "1" else "0",
            "gdpr_consent" to consent.gdprConsent,
            "us_privacy" to consent.usPrivacyString,
        )
        // os and gdpr are never null, so the query is never empty. With no consent string and no
        // US privacy string, for example, the URL still ends with gdpr=0 or gdpr=1.
        return params.mapNotNull { (key, value) -> value?.let { "$key=${UrlEncoder.encode(it)}" } }
            .joinToString("&", "$baseUrl?")
    }

    companion object {
        const val BID_URL = "https://sdk-bid.example/v1/bid"
    }
}
