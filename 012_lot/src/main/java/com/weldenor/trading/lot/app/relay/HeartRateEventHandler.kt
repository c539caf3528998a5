package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import kotlin.jvm.internal.Ref

/**
 * Leitet Push-Events an die Herzfrequenz-Session weiter. Ist keine Engine
 * gesetzt oder liefert [DesktopRelayEngine.sendEventToSession] false,
 * wird eine Exception geworfen.
 */
internal class HeartRateEventHandler(
    private val statsEngine: Ref.ObjectRef<DesktopRelayEngine?>,
) : suspend (ControllerSessionInfo, PushEvent) -> Unit {

    override suspend fun invoke(session: ControllerSessionInfo, event: PushEvent) {
        // A null engine counts as not delivered, so it fails the same way as a dead session.
        val delivered = statsEngine.element?.sendEventToSession(session, event) ?: false
        // Throwing instead of returning lets the caller see that the heart-rate session is gone
        // and stop pushing to it.
        if (!delivered) throw IllegalStateException("Herzfrequenz-Session nicht mehr aktiv")
    }
}
