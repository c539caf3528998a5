/*
 * Runs ZeroDTEClosingPutStrategy against a TWS server from TwsStandIn on a free local port, with
 * SPX priced at 5200 for account DU1234567. The first test connects a TwsSession directly, builds
 * a Desk from it and runs checkPreConditions. The second goes through the screen controller, the
 * program's ConnectionManager, and a lot database configured with the same host and port. Both
 * tests first assert that the New York clock reads between 14:20 and 14:40. stop resets
 * ContractManager, closes the session and the server, and disconnects the database only when the
 * second test opened it.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.FxTestSupport
import com.weldenor.trading.lot.app.view.strategy.ZeroDTEClosingPutViewController
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import io.ebean.DB
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalTime

/**
 * The 0DTE closing put at 14:25 New York on a Monday (this class runs under faketime, see lot/pom.xml) against
 * the TWS stand-in (SPX 5200): the full check passes weekday and time, ROC10 and the option, so an order can be
 * placed; placed from the screen over the program's connection, quantity 0 is refused before anything is sent or
 * stored, and a market entry that fills at once is seen by the wait that follows, which readjusts the stop loss.
 */
class ClosingPutNewYorkTimeTest {

    private val account = "DU1234567"
    /**
     * This state holds the server's orders. Tests read book.orders only inside
     * synchronized(book.lock).
     */
    private val book = StandInState(account = account).apply { loadPrices(listOf("SPX 5200 IND")) }
    /**
     * ServerSocket(0) gets a free port from the system and closes it at once, so the server can
     * bind that port next.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The server starts when the test instance is created, before any test method runs.
     */
    private val standIn = TwsStandIn(book, port).start()
    /**
     * clientId 31 is different from the 32 that the program's connection uses in the second test.
     */
    private val session = TwsSession("127.0.0.1", port, clientId = 31, catalogFactory = ::TwsContractManager)
    /**
     * Set when the second test connects the database, so stop disconnects only a database that was
     * opened.
     */
    private var db = false

    @AfterTest
    fun stop() {
        // Cleared to null, so no contract manager carries over into other tests.
        ContractManager.impl = null
        session.close()
        standIn.close()
        if (db) TestDatabases.disconnectLot()
    }

    /**
     * Connects the session within a 120-second limit and hands block a Desk whose market uses the
     * session's prices and catalog. assertNotNull fails early if the connection left either of
     * them null.
     */
    private fun connected(block: suspend (Desk) -> Unit) = runBlocking {
        assertTrue(now(newYorkTimezone).time in LocalTime(14, 20)..LocalTime(14, 40), "run under faketime: ${now(newYorkTimezone)}")
        withTimeout(120.seconds) {
            session.connect()
            val market = Market(ConnectionKey("tws"), assertNotNull(session.prices), assertNotNull(session.catalog), true)
            block(Desk(AccountKey(account), account, market, session.catalog, session.orders, session.portfolio, true))
        }
    }

    @Test
    fun `inside its window the full check passes every step and the order can be placed`() = connected { desk ->
        val strategy = ZeroDTEClosingPutStrategy()

        // Fills strategy.state, which the three step results below are read from.
        strategy.checkPreConditions(desk.market)

        val state = strategy.state.value
        assertEquals(listOf(true, true, true), state.steps.map { it.status is ChecklistStepStatus.Success }, "$state")
        assertTrue(state.canPlaceOrder && state.message == StrategyMessage.PrecheckSuccess, "$state")
    }

    @Test
    fun `Place order on the screen runs to the end, quantity 0 places and stores nothing`() = runBlocking {
        assertTrue(now(newYorkTimezone).time in LocalTime(14, 20)..LocalTime(14, 40), "run under faketime: ${now(newYorkTimezone)}")
        FxTestSupport.start()
        // the program's connection, set up as the settings dialog sets it, to the stand-in
        TestDatabases.connectLot { it.copy(twsHost = "127.0.0.1", twsPort = port, twsClientId = 32) }.also { db = true }
        ConnectionManager.connect()
        val screen = ZeroDTEClosingPutViewController(Job())
        // Pairs the strategy's status with its message, for comparison with the expected outcome.
        fun run() = screen.state.value.strategyState.let { it.status to it.message }
        withTimeout(120.seconds) {
            // Waits until the selected desk is healthy and has orders, then until placing is
            // allowed. Each first suspends until its condition holds.
            screen.deskSelection.value.first { it?.healthy == true && it.orders != null }
            screen.state.first { it.strategyState.canPlaceOrder }
            screen.setTransmit(true)

            // Quantity 0 must end in Error with InvalidQuantity(0). The two checks after it show
            // that no order reached the server and no CP SPX trade was stored.
            screen.setQuantity(0)
            screen.placeOrder()
            screen.state.first { it.strategyState.status == StrategyStatus.Error }
            assertEquals(StrategyStatus.Error to StrategyMessage.InvalidQuantity(0), run())
            assertTrue(synchronized(book.lock) { book.orders.isEmpty() })
            assertEquals(0, DB.find(TradeDB::class.java).where().eq("name", "CP SPX").findCount())

            // Quantity 2 places the real order. Waiting for Success covers the fill and the
            // readjustment of the stop loss.
            screen.setQuantity(2)
            screen.placeOrder()
            screen.state.first { it.strategyState.status == StrategyStatus.Success }
        }
        assertEquals(StrategyStatus.Success to StrategyMessage.TradeSetupFinished, run())
        // Destructured as entry and stop loss, in the order book.orders.values gives them.
        val (entry, stopLoss) = synchronized(book.lock) { book.orders.values.toList() }
        assertEquals("Filled" to "STP", entry.status to stopLoss.orderType)
        // The expected stop is priceRelativeToPrice(-2, fill, sl) with the default sl of a fresh
        // strategy. It is compared within 0.05.
        val expected = ZeroDTEClosingPutStrategy().sl.let { priceRelativeToPrice(-2, entry.avgFillPrice.toDouble(), it) }
        assertEquals(expected, stopLoss.auxPrice!!.toDouble(), 0.05)
        // A count of one CP SPX trade, after both the refused attempt and the placed order, shows
        // that only the second attempt stored a trade.
        assertEquals(1, DB.find(TradeDB::class.java).where().eq("name", "CP SPX").findCount())
        // Ends the program's connection before stop closes the server.
        ConnectionManager.disconnect()
    }
}
