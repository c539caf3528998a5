/*
 * Runs the earnings vola edge pane's calendar search and order transmission against a TwsStandIn
 * serving one price line, through a real TwsSession on a free local port. The fields build the
 * StandInState book, the server and the session at construction, and stop closes the session
 * before the server. The test connects, wraps the session's prices, catalog, orders and portfolio
 * into a Market and a Desk, lets searchATMCalendarLegs fill the EarningsResult, then transmits a
 * quantity of two and reads the single order that reaches the book. Each leg's sign times the
 * order's side must show the near expiry sold and the far one bought.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.earningswhispers.EarningsData
import com.weldenor.trading.earningswhispers.ReleaseTime
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The earnings vola edge screen's put calendar through the program's TWS session against the TWS stand-in
 * (SPY 520): the calendar search picks its legs, and the staged order buys the long-dated put and sells the
 * near one.
 */
class EarningsVolaEdgeOrderStandInTest {

    private val account = "DU1234567"
    private val book = StandInState(account = account).apply { loadPrices(listOf("SPY 520")) }
    /**
     * Port 0 lets the operating system choose a free port; the socket is closed at once and only
     * its number is passed to TwsStandIn and the session.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val standIn = TwsStandIn(book, port).start()
    private val session = TwsSession("127.0.0.1", port, clientId = 23, catalogFactory = ::TwsContractManager)

    @AfterTest
    fun stop() {
        session.close()
        standIn.close()
    }

    @Test
    fun `the calendar buys the long-dated put and sells the near one`() = runBlocking {
        val pane = onFx { EarningsVolaEdgePane() }
        try {
            // One timeout bounds connecting and both polling loops, which would otherwise wait for
            // as long as the book stays unchanged.
            withTimeout(120.seconds) {
                session.connect()
                val market = Market(ConnectionKey("tws"), assertNotNull(session.prices), assertNotNull(session.catalog), true)
                val desk = Desk(AccountKey(account), account, market, session.catalog, session.orders, session.portfolio, true)
                val er = EarningsResult(EarningsData("SPY", "SPDR S&P 500 ETF", today(newYorkTimezone), null, ReleaseTime.UNKNOWN))
                pane.searchATMCalendarLegs(market, er)
                // The search fills er.long later, so the loop polls every 50 ms until it is set
                // before any order is built.
                while (er.long == null) delay(50.milliseconds)

                pane.transmitTrade(desk, er, 2)

                // The book's orders are read under book.lock, the same lock the final single()
                // read takes.
                while (synchronized(book.lock) { book.orders.isEmpty() }) delay(100.milliseconds)
            }
            val order = synchronized(book.lock) { book.orders.values.single() }
            // The leg signs are multiplied by the order's side so the check holds either way: a
            // BUY with legs -1 and +1 and a SELL with legs +1 and -1 both give [-1, 1].
            val sign = if (order.action == "BUY") 1 else -1
            // near put first: sold, then the long-dated put: bought
            assertEquals(listOf(-1, 1), order.instrument.legs.sortedBy { it.instrument.expiry }.map { it.sign * sign })
            // The quantity is the 2 passed to transmitTrade.
            assertEquals("2", order.quantity.toString())
        } finally {
            onFx { pane.close() }
        }
    }
}
