package com.moloco.sdk.publisher

/** What the mediation layer tells the SDK about itself at init. */
class MediationInfo
