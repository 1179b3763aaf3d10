package core

import app.privacy.ConsentState

/** The privacy repository: the consent state that requests are shaped by. */
interface Timer {
    fun getConsentState(): ConsentState
}
