package com.weldenor.trading.lot.relay.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watch idleness on a session. Closes it after [DesktopRelayEngine.config]'s idle timeout with no activity.
 */
internal suspend fun CoroutineScope.watchSessionIdle(
    engine: DesktopRelayEngine,
    session: DesktopRelayEngine.Session,
    streamId: String,
) {
    while (isActive) {
        // Snapshot the counter; any activity during the wait changes it, so a session closes
        // between one and two timeouts after its last activity.
        val before = session.activityCount
        delay(engine.config.e2eIdleTimeout)
        if (session.activityCount == before) {
            // Return after closing so the watch does not close the session again.
            engine.closeSession(streamId, "idle")
            return
        }
    }
}
