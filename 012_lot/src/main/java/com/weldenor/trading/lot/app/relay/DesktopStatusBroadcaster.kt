/*
 * Turns each desktop status it collects into a JSON push event under the desktop-update event name
 * and sends it through the relay engine's broadcast. Any exception from encoding or sending is
 * caught here, so the emitting flow keeps running.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine
import com.weldenor.trading.lot.relayclient.LotEvents
import com.weldenor.trading.lot.relayclient.model.DesktopStatus
import com.weldenor.trading.lot.relayclient.model.lotJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonObject

/**
 * Sendet jeden Desktop-Status als `desktop.update` per [DesktopRelayEngine.broadcast];
 * nicht zugestellte Broadcasts werden (außer bei Abbruch) nur protokolliert.
 */
internal class DesktopStatusBroadcaster(
    private val fresh: DesktopRelayEngine,
) : FlowCollector<DesktopStatus> {
    override suspend fun emit(value: DesktopStatus) {
        try {
            // The status is encoded with the shared lotJson configuration. jsonObject throws if
            // the encoded result is not a JSON object, and that failure lands in the catch below.
            fresh.broadcast(
                PushEvent(
                    LotEvents.DESKTOP_UPDATE,
                    lotJson.encodeToJsonElement(DesktopStatus.serializer(), value).jsonObject,
                )
            )
        } catch (e: Exception) {
            // Only non-cancellation failures are logged, at debug level. In both cases emit
            // returns normally.
            if (e !is CancellationException) {
                RelayManager.logger.debug(e) { "Desktop-Status-Broadcast nicht zugestellt" }
            }
        }
    }
}
