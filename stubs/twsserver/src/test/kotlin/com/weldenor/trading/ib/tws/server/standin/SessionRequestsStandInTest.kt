package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.SessionPhase
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.session.TwsSession
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The program's session (TwsSession with the TwsContractManager catalog) on one connection: requests of
 * several coroutines at once reach the TWS stand-in whole, and a connect where nothing listens ends in
 * the Failed phase that the connect button shows.
 */
class SessionRequestsStandInTest {

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `prices of many symbols asked at once arrive and the session stays connected`() {
        val symbols = (1..16).map { "SYM$it" }
        val book = StandInState(account = "DU1234567").apply {
            symbols.forEachIndexed { i, s -> setPrice(s, XBigNum(100 + i)) }
            setPrice("SPX", XBigNum(6000), "IND") // its ES future answers the session's broker-link probe
        }
        val port = freePort()
        TwsStandIn(book, port).start().use {
            TwsSession("127.0.0.1", port, clientId = 12, catalogFactory = ::TwsContractManager).use { session ->
                runBlocking {
                    withTimeout(60.seconds) {
                        session.connect()
                        val prices = assertNotNull(session.prices)
                        val got = symbols.map { async(Dispatchers.IO) { prices.getStockPrice(Stock(it), 10.seconds) } }.awaitAll()
                        got.forEach { assertNotNull(it, "a price for each of $symbols: $got") }
                        assertEquals(SessionPhase.Ready, session.phase.value)
                    }
                }
            }
        }
    }

    @Test
    fun `a connect where nothing listens ends in the Failed phase with its text and remedy`() {
        val port = freePort()
        TwsSession("127.0.0.1", port, clientId = 13).use { session ->
            val failure = runBlocking { runCatching { session.connect() }.exceptionOrNull() }

            assertIs<TimeoutCancellationException>(failure)
            val phase = assertIs<SessionPhase.Failed.PreconditionMissing>(session.phase.value)
            val expected = TwsSession.classify(failure, "127.0.0.1", port)
            assertEquals(expected.message to expected.remedy, phase.message to phase.remedy)
        }
    }
}
