/*
 * Routes each Result from the TWS response flow: successful responses go to the manager's
 * handleResponse, while failures are only logged and never rethrown. A lost subscription is logged
 * at info, a disconnect at debug, and any other exception at warn with the exception attached.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.ib.tws.api.TwsDisconnectedException
import com.weldenor.trading.ib.tws.api.TwsSubscriptionsLostException
import com.weldenor.trading.ib.tws.api.response.TwsResponse

import kotlinx.coroutines.flow.FlowCollector

/**
 * Empfängt die Antworten aus dem TWS-Antwortstrom für den Order-Event-Listener.
 */
internal class OrderEventCollector(
    private val manager: TwsOrderManager,
) : FlowCollector<Result<TwsResponse>> {
    /**
     * Returning normally on every failure keeps the upstream flow collecting instead of ending on
     * the first error.
     */
    override suspend fun emit(value: Result<TwsResponse>) {
        value.fold(
            onSuccess = { manager.handleResponse(it) },
            onFailure = { err ->
                when (err) {
                    is TwsSubscriptionsLostException -> manager.log.info {
                        "Code 1101: Markt-/Kontodaten-Abos verloren – Order-Event-Listener läuft weiter"
                    }
                    is TwsDisconnectedException ->
                        manager.log.debug {
                            "Verbindungsabriss im Strom – Order-Event-Listener wartet auf die neue Verbindung"
                        }
                    else -> manager.log.warn(err) {
                        "Fehler-Event im Antwortstrom – Order-Event-Listener läuft weiter"
                    }
                }
            },
        )
    }
}
