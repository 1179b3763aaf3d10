/*
 * Tracks installs, app opens and sessions. It loads the counters from default preferences once
 * into a SdkSessionCache and writes each change back through to preferences. start must run for
 * lifecycle tracking. It records the install, counts the open and begins the first session. After
 * that, activity callbacks mark the app backgrounded when no activity is started, and on the next
 * activity start they begin a new session if the background time exceeded sessionTimeoutSeconds.
 * Preference errors are swallowed silently. launchId and appOpenDate stay fixed for the instance's
 * lifetime.
 */
package adn.cache

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.core.content.edit
import app.device.PreferencesDataSource
import app.telemetry.SessionContext
import core.SdkSessionRepository
import repository.ConfigRepository
import util.DateUtils
import util.IdUtils
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

internal class SdkSessionTracker(
    dataSource: PreferencesDataSource,
    private val sdkConfigRepository: ConfigRepository,
) : SdkSessionRepository {

    private val sharedPreferences = dataSource.defaultPreferences
    /**
     * The counters are read only here, so later increments rely on this cache staying current.
     */
    private val sessionCache = SdkSessionCache(
        installDate = sharedPreferences.getString(KEY_INSTALL_TIME, null),
        appOpenCount = sharedPreferences.getInt(KEY_APP_OPEN_COUNT, 0),
        sessionCount = sharedPreferences.getInt(KEY_SESSION_COUNT, 0),
        lastAppOpenDate = sharedPreferences.getString(KEY_SESSION_START_DATE, null)
    )

    /**
     * The start of the current session. It drives getSessionAgeSeconds and the reported start
     * date.
     */
    private var sessionStartTime: Long = System.currentTimeMillis()
    private var sessionId: String = IdUtils.generateId()
    override val launchId: String = IdUtils.generateId()
    override val appOpenDate: String = DateUtils.currentDate()

    // Time the app was sent to the background; null while in the foreground.
    private var sessionStartMillis: Long? = null

    /**
     * compareAndSet makes start run its body at most once, even when it is called concurrently.
     */
    private val started = AtomicBoolean(false)
    /**
     * Counts activities that have started but not yet stopped. Only the lifecycle callbacks change
     * it.
     */
    private var startedActivities = 0

    /**
     * The app's start, once per process: records the install, counts the open and begins its
     * session. From then on the app's activities drive the sessions: when the last one stops the
     * app is backgrounded, and when one starts again a new session begins if the timeout passed.
     */
    override fun start(application: Application) {
        if (!started.compareAndSet(false, true)) return
        recordInstallIfMissing()
        incrementAppOpenCount()
        // This step must come before startNewSession's bookkeeping and uses the previous stored
        // date, so lastAppOpenDate ends up holding the prior open's date.
        markSessionStarted()
        startNewSession()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // At the first start, no background time has been recorded, so elapsed is 0 and no
                // extra session is counted.
                if (startedActivities++ == 0) endSessionIfExpired()
            }

            override fun onActivityStopped(activity: Activity) {
                // An activity already started before the SDK was would count below zero.
                if (--startedActivities <= 0) {
                    startedActivities = 0
                    markBackgrounded()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    override fun incrementAppOpenCount() {
        runCatching {
            sessionCache.appOpenCount = sessionCache.appOpenCount + 1
            sharedPreferences.edit {
                putInt(KEY_APP_OPEN_COUNT, sessionCache.appOpenCount)
            }
        }
    }

    override fun recordInstallIfMissing() {
        runCatching {
            if (sessionCache.installDate == null) {
                sessionCache.installDate = appOpenDate
                sharedPreferences.edit {
                    putString(KEY_INSTALL_TIME, appOpenDate)
                }
            }
        }
    }

    override fun markSessionStarted() {
        runCatching {
            // Example: the prior run stored date A. This call reads A, then stores today's date
            // for the next run to read.
            sessionCache.lastAppOpenDate =
                sharedPreferences.getString(KEY_SESSION_START_DATE, null)
            sharedPreferences.edit { putString(KEY_SESSION_START_DATE, appOpenDate) }
        }
    }
    
    override fun endSessionIfExpired() {
        // A null value (in the foreground, or never backgrounded) gives 0, so no new session
        // starts.
        val elapsed = sessionStartMillis?.let { System.currentTimeMillis() - it } ?: 0L
        val timeoutMillis = sdkConfigRepository.getInitConfig().sessionTimeoutSeconds * 1000L
        
        // Example: a 30 s timeout is 30,000 ms. Backgrounding for 45,000 ms starts a new session,
        // while exactly 30,000 ms does not.
        if (elapsed > timeoutMillis) {
            startNewSession()
        }
        // Cleared so the next check measures from the next backgrounding only.
        sessionStartMillis = null
    }
    
    override fun markBackgrounded() {
        sessionStartMillis = System.currentTimeMillis()
    }

    override fun startNewSession() {
        sessionStartTime = System.currentTimeMillis()
        sessionId = IdUtils.generateId()
        // Every new session raises the persisted count by one.
        commitSessionCount()
    }

    private fun commitSessionCount() {
        runCatching {
            sessionCache.sessionCount = sessionCache.sessionCount + 1
            sharedPreferences.edit {
                putInt(KEY_SESSION_COUNT, sessionCache.sessionCount)
            }
        }
    }

    /**
     * The elapsed value is converted to Int.
     */
    override fun getSessionAgeSeconds(): Int = DateUtils.elapsedSince(sessionStartTime).toInt()

    override fun buildSessionInfo(): SessionContext {
        return SessionContext(
            sessionId = sessionId,
            sessionStartDate = formatSessionStartDate(),
            sessionCount = sessionCache.sessionCount
        )
    }

    fun formatSessionStartDate(): String = DateUtils.utcDate(Date(sessionStartTime))

    override fun getSessionCount(): Int = sessionCache.sessionCount

    /**
     * Before recordInstallIfMissing runs, this falls back to the current launch's date.
     */
    override fun getInstallDate(): String = sessionCache.installDate ?: appOpenDate

    /**
     * Null on the very first open, or before markSessionStarted has run.
     */
    override fun getLastAppOpenDate(): String? = sessionCache.lastAppOpenDate

    override fun getAppOpenCount(): Int = sessionCache.appOpenCount

    private companion object {
        const val KEY_INSTALL_TIME = "sdk_install_time"
        const val KEY_APP_OPEN_COUNT = "sdk_app_open_count"
        const val KEY_SESSION_COUNT = "sdk_session_count"
        const val KEY_SESSION_START_DATE = "sdk_session_start_date"
    }
}
