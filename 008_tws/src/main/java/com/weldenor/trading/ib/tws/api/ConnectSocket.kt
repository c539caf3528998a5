package com.weldenor.trading.ib.tws.api

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket

/**
 * Baut die TCP-Verbindung zur TWS auf; Nagle ist abgeschaltet (`noDelay`),
 * damit kleine Protokollnachrichten sofort gesendet werden.
 */
internal suspend fun connectSocket(
    sel: SelectorManager,
    hostname: String,
    port: Int,
): Socket = aSocket(sel).tcp().connect(hostname, port) {
    // Only sets the Nagle option; connect failures propagate to the caller.
    noDelay = true
}
