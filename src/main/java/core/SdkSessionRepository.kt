package core

import android.app.Application
import app.telemetry.SessionContext

/** The SDK's app-open, install and session bookkeeping (SdkSessionTracker keeps it). */
internal interface SdkSessionRepository {
    val launchId: String
    val appOpenDate: String

    /** The app's start: counts it and follows the app's activities from then on. */
    fun start(application: Application)

    fun incrementAppOpenCount()

    fun recordInstallIfMissing()

    fun markSessionStarted()

    fun endSessionIfExpired()

    fun markBackgrounded()

    fun startNewSession()

    fun getSessionAgeSeconds(): Int

    fun buildSessionInfo(): SessionContext

    fun getSessionCount(): Int

    fun getInstallDate(): String

    fun getLastAppOpenDate(): String?

    fun getAppOpenCount(): Int
}
