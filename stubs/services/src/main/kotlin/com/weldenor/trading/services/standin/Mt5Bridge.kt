// Stand-in for the MT5 bridge (see ServicesStandIn.kt), which cannot be reached here: takes the signals the program
// posts as text "CLIENT_ID;SYMBOL;SIGNAL;VOLUME", keeps and prints each, and answers as the bridge does: 200 with
// the signal queued, 400 for a signal it cannot read.
package com.weldenor.trading.services.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.util.concurrent.CopyOnWriteArrayList

class Mt5Bridge {
    data class Signal(val clientId: String, val symbol: String, val signal: String, val volume: Double)

    /** The signals received, oldest first. */
    val signals: MutableList<Signal> = CopyOnWriteArrayList()

    fun routes(route: Route) = with(route) {
        post("/mt5/signal") {
            val body = call.receiveText().trim()
            val parts = body.split(';')
            val volume = parts.getOrNull(3)?.toDoubleOrNull()
            if (parts.size != 4 || parts[1].isBlank() || parts[2] !in SIGNALS || volume == null || volume <= 0.0) {
                println("MT5 bridge: refused '$body'")
                return@post call.respondText("invalid signal: $body", ContentType.Text.Plain, HttpStatusCode.BadRequest)
            }
            val signal = Signal(parts[0], parts[1], parts[2], volume)
            signals += signal
            println("MT5 bridge: signal #${signals.size} $signal")
            call.respondText("queued #${signals.size}: ${signal.signal} ${signal.symbol} ${signal.volume}", ContentType.Text.Plain)
        }
    }

    companion object {
        private val SIGNALS = setOf("LONG", "SHORT", "EXIT", "EXIT_LONG", "EXIT_SHORT")
    }
}
