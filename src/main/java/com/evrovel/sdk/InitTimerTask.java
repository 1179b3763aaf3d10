/*
 * Does nothing until a session has started. After that it reports ready with null if no init
 * callback has gone out once 5000 has passed since sessionStartTime by Now(). Otherwise it
 * schedules a new init call when no valid init has arrived this session, none is in flight, and
 * the retry delay has elapsed.
 */
package com.evrovel.sdk;

import java.util.TimerTask;

public final class InitTimerTask extends TimerTask
{
    public final EvrovelPlugin plugin;

    public InitTimerTask(EvrovelPlugin evrovelPlugin) {
        plugin = evrovelPlugin;
    }

    @Override
    public final void run() {
        if (plugin._state.sessionStartTime > 0) {
            long now = EvrovelPlugin.Now();

            // tryLock skips this tick instead of blocking when another thread holds the init lock.
            if (plugin._initLock.tryLock()) {
                if ((!EvrovelPlugin._isInitCallbackDispatched) && (plugin._state.sessionStartTime + 5000L <= now)) {
                    plugin.SendOnReady(null);
                }
                else if (!EvrovelPlugin._isValidInitReceivedInSession && plugin._initConnection == null) {
                    long nextTry = plugin._timeOfLastInitCall + plugin._initDelay;
                    if (nextTry <= now) {
                        plugin.ScheduleInitCall(now);
                    }
                }

                plugin._initLock.unlock();
            }
        }
    }
}
