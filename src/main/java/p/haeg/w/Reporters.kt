package p.haeg.w

import android.util.Log

/** Log tag of what the verification reports. */
private const val TAG = "AdVerification"

/** Reports an ad's events for verification. */
class EventReporter {
    fun onAdLoad() {
        Log.i(TAG, "ad load")
    }

    fun report(event: NotVerifiedEvent) {
        Log.i(TAG, event.toString())
    }

    fun reportAdLoaded(mediationInfo: MediationAdInfo, adapterName: String) {
        Log.i(TAG, "ad loaded via $adapterName: $mediationInfo")
    }
}

enum class ErrorType {
    MISSING_AD_LISTENER,
}

/** Reports an error of the verification's own. */
object ErrorReporter {
    fun report(type: ErrorType, message: String) {
        Log.e(TAG, "$type: $message")
    }
}

/** Reports an exception that the verification caught. */
object ExceptionReporter {
    fun report(e: Throwable) {
        Log.e(TAG, e.toString(), e)
    }
}
