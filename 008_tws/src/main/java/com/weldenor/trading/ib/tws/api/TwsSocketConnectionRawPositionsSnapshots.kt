/*
 * Streams raw position snapshots from one PositionsHub shared on the connection, creating a new
 * hub under positionsHubMutex when none is alive, and retrying whenever a hub ends mid-stream.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.ListenForPositionsCommand
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.sync.withLock

/**
 * @suppress
 */
private suspend inline fun FlowCollector<RawPositionsSnapshot>.collectRawPositionsSnapshots(
    connection: TwsSocketConnection
) {
    while (true) {
        val hub = connection.positionsHubMutex.withLock {
                connection.positionsHub?.takeIf { it.isAlive }
                    ?: run {
                        // Waits for the previous hub to finish stopping before a replacement is
                        // created and stored.
                        connection.positionsHub?.awaitStopped()
                        // Without a connection scope, TwsDisconnectedException is thrown instead
                        // of creating a hub.
                        val gen = connection.connectionScope
                            ?: throw TwsDisconnectedException("Keine aktive TWS-Verbindung")
                        PositionsHub(
                            gen,
                            connection.generationTag,
                            { connection.executeCommand(ListenForPositionsCommand) }
                        ).also { connection.positionsHub = it }
                    }
            }
        // Normal completion returns, while HubEndedException loops back to fetch a fresh hub.
        try {
            emitAll(hub.snapshots())
            return
        } catch (_: HubEndedException) {
            // Hub war tot — neuen anfordern
        }
    }
}
