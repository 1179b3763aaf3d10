package app.privacy

/** The user's privacy signals as the SDK last read them. */
data class ConsentState(
    val gdprApplies: Boolean = false,
    val gdprConsent: String? = null,
    val tcfPurposeConsents: String? = null,
    val usPrivacyString: String? = null,
    val doNotSell: Boolean = false,
    val adsConsentGiven: Boolean = false,
)
