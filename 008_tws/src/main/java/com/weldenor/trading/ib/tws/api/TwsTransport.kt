package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.TwsCommand

/**
 * Transport-agnostische TWS-Schnittstelle.
 */
interface TwsTransport {
    /**
     * Identifies the current connection instance, so state tied to an older connection can be told
     * apart.
     */
    val generation: Int

    /**
     * Führt ein TWS-Kommando aus und liefert dessen Ergebnis.
     */
    suspend fun <R : Any?> execute(cmd: TwsCommand<R>): R

    /**
     * Gibt den aktuellen Status der Verbindung zurück.
     */
    val state: TwsCommunicationState
}
