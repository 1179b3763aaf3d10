/*
 * Forwards the resume, pause and destroy of one activity to the callbacks given to observe. The
 * application reports these events for every activity, so each handler checks identity and ignores
 * all others. Events only arrive between observe, which registers this object, and release, which
 * unregisters it.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Hears one activity's resume, pause and destroy through its application's lifecycle callbacks. */
class ActivityCallbacks(val activity: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * Starts as a no-op, so an event that arrives before observe sets a callback does nothing.
     */
    private var onResume: () -> Unit = {}
    private var onPause: () -> Unit = {}
    private var onDestroy: () -> Unit = {}

    fun observe(onResume: () -> Unit = {}, onPause: () -> Unit = {}, onDestroy: () -> Unit = {}) {
        this.onResume = onResume
        this.onPause = onPause
        this.onDestroy = onDestroy
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    fun release() = activity.application.unregisterActivityLifecycleCallbacks(this)

    override fun onActivityResumed(activity: Activity) {
        // Compares by reference, so another instance of the same activity class does not trigger
        // the callback.
        if (activity === this.activity) onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === this.activity) onPause()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity === this.activity) onDestroy()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
