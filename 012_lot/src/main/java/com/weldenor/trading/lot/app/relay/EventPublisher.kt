/*
 * Publishes a push event from the desktop to the controllers by broadcasting it through the
 * wrapped relay engine.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine

/** Event-Publisher: Desktop → Controller(s). */
internal class EventPublisher(val fresh: DesktopRelayEngine) : suspend (PushEvent) -> Unit {
    override suspend fun invoke(event: PushEvent) {
        fresh.broadcast(event)
    }
}
