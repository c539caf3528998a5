package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import kotlin.jvm.internal.Ref

/**
 * Leitet Push-Events an die Statistik-Session weiter. Ist keine Engine
 * gesetzt oder liefert [DesktopRelayEngine.sendEventToSession] false,
 * wird eine Exception geworfen.
 */
internal class StatisticsEventHandler(
    private val statsEngine: Ref.ObjectRef<DesktopRelayEngine?>,
) : suspend (ControllerSessionInfo, PushEvent) -> Unit {

    override suspend fun invoke(session: ControllerSessionInfo, event: PushEvent) {
        // A null engine counts as not delivered, so a missing engine and an inactive session both
        // throw.
        val delivered = statsEngine.element?.sendEventToSession(session, event) ?: false
        // Throwing tells the caller that the statistics session has ended, so it can stop sending
        // events.
        if (!delivered) throw IllegalStateException("Statistik-Session nicht mehr aktiv")

    }
}
