/*
 * Exercises `TwsLiveConnection` against `MockTwsServer` on a loopback port. Each server-backed
 * test picks a free port, starts the mock with a registry of server commands, and polls until a
 * plain socket can connect. It then opens the connection inside a timeout and checks its phase
 * flow and the answers it gets. The broker-link test drives phase changes through error codes that
 * its current-time handler emits. The last test connects where nothing listens and checks the
 * failure reason.
 */
package com.weldenor.trading.ib.tws

import com.weldenor.trading.ib.tws.api.ConnectionPhase
import com.weldenor.trading.ib.tws.api.TwsConnectionFailedException
import com.weldenor.trading.ib.tws.api.TwsLiveConnection
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.command.CurrentTimeCommand
import com.weldenor.trading.ib.tws.api.request.ReqCurrentTimeRequest
import com.weldenor.trading.ib.tws.api.response.CurrentTimeResponse
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.server.TypedTwsServerCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlin.time.Clock
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.server.ManagedAccountsServerCommand
import com.weldenor.trading.ib.tws.server.MarketDataTypeServerCommand
import com.weldenor.trading.ib.tws.server.MockTwsServer
import com.weldenor.trading.ib.tws.server.ServerCommandRegistry
import com.weldenor.trading.ib.tws.server.StartApiServerCommand
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds

/** The self-reconnecting live connection against the project's MockTwsServer on loopback. */
class TwsLiveConnectionTest {

    /**
     * Binding port 0 makes the OS pick an unused port; the socket is closed straight away so the
     * mock server or an empty connect can use that number.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun `connects, sets the market data type and serves commands`() = runBlocking {
        val port = freePort()
        val marketDataTypes = MarketDataTypeServerCommand()
        val accounts = listOf("DU3333333")
        // The mock accepts API versions 170 through 176 and answers only the commands in its
        // registry.
        val server = MockTwsServer(
            port = port,
            supportedApiVersions = 170..176,
            commandRegistry = ServerCommandRegistry(
                listOf(StartApiServerCommand(accounts, startingNextValidId = 1), ManagedAccountsServerCommand(accounts), marketDataTypes)
            ),
        )
        server.start()
        server.use {
            // Retries a bare connect every 20 ms for up to five seconds, so the live connection is
            // not attempted before the server accepts sockets.
            withTimeout(5.seconds) { while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) delay(20) }
            withTimeout(15.seconds) {
                // The block runs with the connection as receiver, which is how `phase` and
                // `managedAccounts` are reached without qualification.
                TwsLiveConnection.use(port = port, clientId = 5, marketDataType = MarketDataType.DELAYED) {
                    assertEquals(ConnectionPhase.Connected, phase.value)
                    // The account list comes from `ManagedAccountsServerCommand`, built from the
                    // same list the start command received.
                    assertEquals(accounts, managedAccounts())
                    // written right after each handshake (a busy machine may see the mock drop the first one)
                    assertEquals(setOf(MarketDataType.DELAYED), marketDataTypes.received.toSet())
                }
            }
        }
    }

    @Test
    fun `a broker link loss and its restore reported by TWS set the phase`() = runBlocking<Unit> {
        val port = freePort()
        val accounts = listOf("DU3333333")
        // Captured by the handler and read on every request, so changing it alters what the next
        // current-time request reports: 1100 first, then 1102.
        var code = 1100
        // TWS reports the code with request id -1 alongside the answer to a current-time request
        val linkCodes = object : TypedTwsServerCommand<ReqCurrentTimeRequest>(ReqCurrentTimeRequest::class) {
            override fun handle(request: ReqCurrentTimeRequest, state: TwsCommunicationState): Flow<TwsResponse> =
                flowOf(ErrorMessageResponse(requestId = -1, errorCode = code, errorMessage = "link $code"), CurrentTimeResponse(timestamp = Clock.System.now()))
        }
        val server = MockTwsServer(
            port = port,
            supportedApiVersions = 170..176,
            commandRegistry = ServerCommandRegistry(
                listOf(StartApiServerCommand(accounts, startingNextValidId = 1), ManagedAccountsServerCommand(accounts), MarketDataTypeServerCommand(), linkCodes)
            ),
        )
        server.start()
        server.use {
            withTimeout(5.seconds) { while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) delay(20) }
            withTimeout(15.seconds) {
                TwsLiveConnection.use(port = port, clientId = 7) {
                    assertEquals(ConnectionPhase.Connected, phase.value)
                    executeCommand(CurrentTimeCommand)
                    // Suspends until the error code reported with request id -1 has moved the
                    // phase to `BrokerDisconnected`; the surrounding 15-second timeout bounds the
                    // wait.
                    phase.first { it == ConnectionPhase.BrokerDisconnected }
                    // Switched before the next request so the following answer carries 1102, which
                    // the final wait expects to bring the phase back.
                    code = 1102
                    delay(1100) // the command answers from its cache for a second
                    executeCommand(CurrentTimeCommand)
                    // Waiting for `Connected` again shows the 1102 code returned the phase to its
                    // normal state.
                    phase.first { it == ConnectionPhase.Connected }
                }
            }
        }
    }

    @Test
    fun `nothing listening ends in a refused connection after the connect timeout`() = runBlocking {
        val failure = assertFailsWith<TwsConnectionFailedException> {
            // Nobody binds the fresh port, so the connect fails; the two-second connect timeout
            // bounds the attempt.
            TwsLiveConnection.openAndStart(port = freePort(), clientId = 6, connectTimeout = 2.seconds)
        }
        // A refused connect is reported through the exception's reason rather than only through
        // its type.
        assertEquals(TwsConnectionFailedException.Reason.CONNECT_REFUSED, failure.reason)
    }
}
