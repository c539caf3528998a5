package com.weldenor.trading.ib.tws

import com.weldenor.trading.ib.tws.api.TwsConnectionFailedException
import com.weldenor.trading.ib.tws.api.TwsSocketConnection
import com.weldenor.trading.ib.tws.api.command.CurrentTimeCommand
import com.weldenor.trading.ib.tws.api.command.ManagedAccountsCommand
import com.weldenor.trading.ib.tws.server.CurrentTimeServerCommand
import com.weldenor.trading.ib.tws.server.ManagedAccountsServerCommand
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
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/** The client against the project's MockTwsServer on loopback. */
class MockTwsServerConnectionTest {

    private val accounts = listOf("DU1111111", "DU2222222")

    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private suspend fun startServer(port: Int): MockTwsServer {
        val server = MockTwsServer(
            port = port,
            supportedApiVersions = 170..176,
            commandRegistry = ServerCommandRegistry(
                listOf(
                    StartApiServerCommand(accounts, startingNextValidId = 7),
                    ManagedAccountsServerCommand(accounts),
                    CurrentTimeServerCommand(),
                )
            ),
        )
        server.start()
        // start() binds in the background; wait until the port accepts.
        withTimeout(5.seconds) {
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) delay(20)
        }
        return server
    }

    @Test
    fun `handshake negotiates the highest common version and starts the API`() = runBlocking {
        val port = freePort()
        startServer(port).use {
            withTimeout(10.seconds) {
                TwsSocketConnection.use(port = port, clientId = 3) { connection ->
                    // client offers 170..183, server 170..176
                    assertEquals(176, connection.state!!.apiVersion)
                    assertTrue(connection.isConnected)
                    assertEquals(accounts, connection.executeCommand(ManagedAccountsCommand))
                    val twsTime = connection.executeCommand(CurrentTimeCommand)
                    val now = Clock.System.now()
                    assertTrue(twsTime in now - 5.seconds..now, "TWS time $twsTime is not about $now")
                }
            }
        }
    }

    @Test
    fun `nothing listening is reported as a refused connection`() = runBlocking {
        val port = freePort()
        val failure = assertFailsWith<TwsConnectionFailedException> {
            TwsSocketConnection.openAndStart("127.0.0.1", port, clientId = 1)
        }
        assertEquals(TwsConnectionFailedException.Reason.CONNECT_REFUSED, failure.reason)
    }
}
