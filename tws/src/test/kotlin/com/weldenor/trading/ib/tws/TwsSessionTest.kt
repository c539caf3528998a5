package com.weldenor.trading.ib.tws

import com.weldenor.trading.common.desk.SessionAccount
import com.weldenor.trading.common.desk.SessionPhase
import com.weldenor.trading.ib.tws.api.TwsConnectionFailedException
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.ManagedAccountsServerCommand
import com.weldenor.trading.ib.tws.server.MarketDataTypeServerCommand
import com.weldenor.trading.ib.tws.server.MockTwsServer
import com.weldenor.trading.ib.tws.server.ServerCommandRegistry
import com.weldenor.trading.ib.tws.server.StartApiServerCommand
import com.weldenor.trading.ib.tws.session.TwsSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds

/** The TWS session of the desk against the project's MockTwsServer on loopback. */
class TwsSessionTest {

    @Test
    fun `connects, reports its accounts and attaches the roles`(): Unit = runBlocking {
        // Port 0 makes the OS pick a free port, which is released at once so the mock can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val accounts = listOf("DU1111111", "U2222222")
        val server = MockTwsServer(
            port = port,
            supportedApiVersions = 170..176,
            commandRegistry = ServerCommandRegistry(
                listOf(StartApiServerCommand(accounts, startingNextValidId = 1), ManagedAccountsServerCommand(accounts), MarketDataTypeServerCommand())
            ),
        )
        server.start()
        server.use {
            // Wait until the mock accepts connections before the session tries.
            withTimeout(5.seconds) { while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) delay(20) }
            // the program builds its catalog as a TwsContractManager (ContractManager.impl is set from it)
            val session = TwsSession("127.0.0.1", port, clientId = 8, catalogFactory = ::TwsContractManager)
            try {
                // the mock answers no sentinel query: a handshake whose 2158 is read after the broker-link check ends
                // DataImpaired, the mock drops the socket and the connection reconnects
                withTimeout(20.seconds) { session.connect(); session.phase.first { it == SessionPhase.Ready } }
                // paper accounts are told by their leading D
                assertEquals(listOf(SessionAccount("DU1111111", isPaper = true), SessionAccount("U2222222")), session.accounts.value)
                // catalog must be the object built by catalogFactory, and the other roles must be
                // attached once Ready.
                assertIs<TwsContractManager>(session.catalog); assertNotNull(session.orders); assertNotNull(session.prices); assertNotNull(session.portfolio)
            } finally {
                // Closing in finally stops the session's reconnecting even when an assertion
                // fails.
                session.close()
            }
        }
    }

    @Test
    fun `an unresolvable host is a permanent failure`() {
        // classify only maps the exception to a phase and opens no socket, so no server is needed;
        // host and port are passed alongside.
        val failure = TwsSession.classify(
            TwsConnectionFailedException(TwsConnectionFailedException.Reason.HOSTNAME_UNRESOLVABLE, "nohost", 7497), "nohost", 7497)
        assertIs<SessionPhase.Failed.Permanent>(failure)
    }
}
