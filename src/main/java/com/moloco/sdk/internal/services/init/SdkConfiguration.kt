package com.moloco.sdk.internal.services.init

/** The configuration that SDK init runs with. */
class SdkConfiguration
