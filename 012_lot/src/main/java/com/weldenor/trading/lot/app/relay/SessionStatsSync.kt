package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine
import com.weldenor.trading.lot.relayclient.desktop.HeartRateSubscriptionHost
import com.weldenor.trading.lot.relayclient.desktop.StatsSubscriptionHost
import kotlinx.coroutines.flow.update
import kotlin.time.Clock

/**
 * Follows [DesktopRelayEngine.activeSessions]: notifies the stats and
 * heart-rate hosts of every change, touches the allowlist for sessions that
 * are or were online, and re-projects the relay state over the connected set.
 */
internal suspend fun RelayManager.syncSessionStats(
    fresh: DesktopRelayEngine,
    statistics: StatsSubscriptionHost,
    heartRates: HeartRateSubscriptionHost,
) {
    // Keys held as Base64Url strings so set union and difference compare by content, not array
    // identity.
    var lastOnline = emptySet<String>()
    fresh.activeSessions.collect { sessions ->
        statistics.sessionsChanged()
        heartRates.sessionsChanged()
        // Touch every session that is or was online, then project over the
        // currently connected set.
        val now = sessions.map { Base64Url.encode(it.cIdPub) }.toSet()
        (now + lastOnline).map { Base64Url.decode(it) }.also {
            // Updated before touching so the next emission still covers sessions that just went
            // offline exactly once.
            lastOnline = now
            allowlist.touch(it, Clock.System.now())
        }
        // Projection uses only currently connected keys, while the touch above also covers
        // sessions that just left.
        state.update {
            it.copy(relayAllowed = project(allowlist.entries.value, now))
        }
    }
}
