package com.weldenor.trading.ib.tws.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Protokolliert unbehandelte Fehler und schließt daraufhin die Verbindung.
 */
public class ConnectionExceptionHandler(private val connection: TwsSocketConnection) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Startet das Schließen der Verbindung in einem eigenen Scope auf dem
     * Verbindungs-Job mit [Dispatchers.IO].
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        TwsSocketConnection.logger.warn(exception) { "Unerwarteter Fehler in der TWS-Verbindung; Verbindung wird geschlossen" }
        // Shutdown runs in a new coroutine, because the handler itself cannot suspend and must
        // return promptly.
        CoroutineScope(connection.job + Dispatchers.IO).launch {
            connection.shutdown()
        }
    }
}
