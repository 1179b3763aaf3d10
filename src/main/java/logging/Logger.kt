package logging

import android.util.Log

/**
 * The SDK's log. Debug lines are written only while [debugEnabled] is on; info and errors always
 * are.
 */
object Logger {
    private const val TAG = "AdnSdk"

    @Volatile
    var debugEnabled: Boolean = false

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun d(tag: String, message: String) {
        if (debugEnabled) Log.d(tag, message)
    }

    fun error(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message ?: throwable.javaClass.simpleName, throwable)
    }
}
