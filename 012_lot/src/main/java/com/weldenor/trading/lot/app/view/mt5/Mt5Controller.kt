/*
 * Holds the MT5 trading form in a state flow and posts trade signals to an HTTP bridge. The
 * setters each replace one field of the state. sendSignal checks the symbol and volume at once,
 * then launches an IO coroutine that posts a semicolon-separated plain-text body. The coroutine
 * writes the outcome into lastMessage, the error and success flags, and a capped log. close
 * releases the HTTP client and cancels pending requests.
 */
package com.weldenor.trading.lot.app.view.mt5

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The SupervisorJob is a child of parentJob, so cancelling the parent stops pending sends, while
 * one failed send does not cancel the others.
 */
internal class Mt5Controller(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging(),
) {
    val state = MutableStateFlow(Mt5State())

    private val client = HttpClient(CIO)

    fun setClientId(value: String) = state.update { it.copy(clientId = value) }

    fun setSymbol(value: String) = state.update { it.copy(symbol = value) }

    fun setVolume(value: LotTextFieldState<Double>) =
        state.update { it.copy(volume = value) }

    fun sendSignal(signal: Mt5Signal) {
        // One snapshot is read here, so the body and the log entry use the same values even if the
        // fields change while the request runs.
        val s = state.value
        if (s.symbol.isBlank()) {
            state.update { it.copy(lastMessage = mt5String("m5Trade.symbolEmpty.label"), isError = true, isSuccess = false) }
            return
        }
        // A null converted volume counts as invalid input and stops before any request is made.
        val vol = s.volume.convertedValue ?: run {
            state.update { it.copy(lastMessage = mt5String("m5Trade.volumeInvalid.label"), isError = true, isSuccess = false) }
            return
        }

        // Format: clientId;symbol;signal;volume
        val body = "${s.clientId};${s.symbol};${signal.name};${vol}"

        launch {
            try {
                val response = client.post("$BASE_URL/signal") {
                    contentType(ContentType.Text.Plain)
                    setBody(body)
                }
                val responseText = response.bodyAsText()
                // A blank client id is shown as * only in the log entry; the body that was sent
                // keeps it empty.
                val clientId = s.clientId.ifBlank { "*" }
                val entry = "[${signal.name}] $clientId ${s.symbol} $vol → ${response.status}"
                // Newest entry first, capped at 50; only a 2xx HTTP status counts as success
                // here.
                val ok = response.status.isSuccess()
                state.update { it.copy(lastMessage = entry, isError = !ok, isSuccess = ok, log = (listOf(entry) + it.log).take(50)) }
            } catch (e: Exception) {
                if (e !is CancellationException) logger.error(e) { "MT5: Signal ${signal.name} konnte nicht ausgeführt werden" }
                val errorEntry = mt5Format("m5Trade.errorEntry.label", signal.name, e.message ?: "")
                state.update { it.copy(lastMessage = errorEntry, isError = true, isSuccess = false, log = (listOf(errorEntry) + it.log).take(50)) }
            }
        }
    }

    fun close() {
        client.close()
        cancel()
    }

    companion object {
        /**
         * Read on each access: the environment variable first, then the system property, then the
         * fixed default.
         */
        private val BASE_URL get() = System.getenv("MT5_BRIDGE_URL") ?: System.getProperty("MT5_BRIDGE_URL") ?: "https://mt5-bridge.example"
    }
}
