package app.device

import app.privacy.ConsentState

/**
 * The user's privacy signals as consent tools store them in the app's default preferences (the
 * IAB TCF v2 and US Privacy keys).
 */
class PrivacyDataSource(private val preferencesDataSource: PreferencesDataSource) {
    fun getConsentState(): ConsentState {
        val prefs = preferencesDataSource.packagePreferences
        val gdprApplies = runCatching { prefs.getInt("IABTCF_gdprApplies", 0) == 1 }.getOrDefault(false)
        val purposes = prefs.getString("IABTCF_PurposeConsents", null)
        val usPrivacy = prefs.getString("IABUSPrivacy_String", null)
        return ConsentState(
            gdprApplies = gdprApplies,
            gdprConsent = prefs.getString("IABTCF_TCString", null),
            tcfPurposeConsents = purposes,
            usPrivacyString = usPrivacy,
            // The third character of a US Privacy string is the opt-out of sale, e.g. "1YYN".
            doNotSell = usPrivacy?.getOrNull(2) == 'Y',
            // Purpose 1 (store and access information) must be consented where GDPR applies.
            adsConsentGiven = !gdprApplies || purposes?.firstOrNull() == '1',
        )
    }

    /** Tracking needs consent where GDPR applies and no opt-out of sale. */
    fun isTrackingAllowed(): Boolean = getConsentState().let { it.adsConsentGiven && !it.doNotSell }
}
