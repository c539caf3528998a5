package com.weldenor.trading.lot.business.strategy

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Income trade's order step against the TWS stand-in, as the Income-Trade screen runs it: the set-up
 * check gives the preview, placing with it sends the put credit spread with its take-profit and stop-loss
 * children, stores the trade and its orders, and once the entry fills readjusts both children to the
 * fill price. The licence stays refused (the strategy itself checks no licence cap).
 */
class IncomeTradeOrderStandInTest {

    private val account = "DU1234567"
    // SPX at 2000: a put chain of some 40 strikes, in which the delta search (16 observations) confirms its pick.
    private val book = StandInState(account = account).apply { setPrice("SPX", XBigNum(2000), "IND") }
    private val port = ServerSocket(0).use { it.localPort }
    private val standIn = TwsStandIn(book, port).start()
    private val session = TwsSession("127.0.0.1", port, clientId = 12, catalogFactory = ::TwsContractManager)

    @AfterTest
    fun stop() {
        session.close()
        standIn.close()
        // Always disconnected, because placing always connects the lot database.
        TestDatabases.disconnectLot()
    }

    /** Connects, checks the set-up for a premium of 1000 and places with its preview, as the screen does. */
    private fun placing(transmit: Boolean, block: suspend (IncomeTradeStrategy, Deferred<Unit>, Int) -> Unit) = runBlocking {
        TestDatabases.connectLot()
        withTimeout(120.seconds) {
            session.connect()
            val market = Market(ConnectionKey("tws"), assertNotNull(session.prices), assertNotNull(session.catalog), true)
            val desk = Desk(AccountKey(account), account, market, session.catalog, session.orders, session.portfolio, true)
            val strategy = IncomeTradeStrategy()
            // The check for a premium of 1000 fills orderPreview. Its contracts and quantity are
            // then placed unchanged.
            strategy.checkSetup(market, 1000.0)
            val preview = assertNotNull(strategy.state.value.orderPreview, "${strategy.state.value}")
            // placeOrder runs asynchronously so that the test can move prices while it waits for
            // the fill. It shares runBlocking's thread, so the test must suspend (delay) to let it
            // proceed.
            val placing = async { strategy.placeOrder(desk, 1000.0, transmit, preview.contracts, preview.quantity) }
            while (synchronized(book.lock) { book.orders.size } < 3) delay(100.milliseconds)
            block(strategy, placing, preview.quantity!!)
        }
    }

    private fun orders() = synchronized(book.lock) { book.orders.values.toList() }

    /** The refs of the orders stored with the trade "Income-Trade". */
    private fun storedOrderRefs(): Set<String> {
        // Exactly one trade may carry that name.
        val trade = assertNotNull(QTradeDB().findList().singleOrNull { it.getName() == "Income-Trade" })
        return QOrderDB().findList().filter { it.getTrade()?.getUuid() == trade.getUuid() }.map { it.getIdent() }.toSet()
    }

    @Test
    fun `the spread order with its children reaches TWS, is stored and readjusted after the fill`() = placing(transmit = true) { strategy, placing, size ->
        // The entry limit sits on the 0.05 grid at the mid; a falling SPX lets it fill if it rests.
        standIn.setPrices(listOf("SPX 1960 IND"))
        // The stand-in hands a session the fills that a price change made with its next request.
        while (!placing.isCompleted) { session.prices!!.getPrice(Index.SPX); delay(200.milliseconds) }
        placing.await()

        assertEquals(StrategyStatus.Success to StrategyMessage.TradeSetupFinished, strategy.state.value.let { it.status to it.message })
        // In order of placing: entry, take profit, stop loss.
        val (entry, takeProfit, stopLoss) = orders()
        assertEquals(listOf("BAG", "BAG", "BAG"), listOf(entry, takeProfit, stopLoss).map { it.instrument.secType })
        // Both children hang off the entry and share one OCA group, so a fill of one cancels the
        // other.
        assertEquals(listOf(entry.orderId, entry.orderId), listOf(takeProfit.parentId, stopLoss.parentId))
        assertEquals(assertNotNull(takeProfit.ocaGroup), stopLoss.ocaGroup)
        assertEquals(XBigNum(size) to "Filled", entry.quantity to entry.status)
        // both children at the fill price: take profit at 10 % and stop loss at 220 % of the credit
        val fill = entry.avgFillPrice.toString().toDouble()
        // Expected prices are rounded to the 0.05 combo grid. Both sides go through toString to
        // Double so that scale does not matter.
        assertEquals(listOf("LMT" to fill * 0.10, "STP" to fill * 2.20).map { (t, p) -> t to PriceIncrement.COMBO_005.round(p).toString().toDouble() },
            listOf(takeProfit.orderType to takeProfit.lmtPrice, stopLoss.orderType to stopLoss.auxPrice).map { (t, p) -> t to p.toString().toDouble() })
        // The orders at TWS and the orders stored with the trade must be the same set, no more and
        // no fewer.
        assertEquals(orders().map { it.orderRef }.toSet(), storedOrderRefs())
    }

    @Test
    fun `without transmit the orders are staged at TWS and stored, and nothing is readjusted`() = placing(transmit = false) { strategy, placing, _ ->
        placing.await()

        assertEquals(StrategyStatus.Success to StrategyMessage.OrderTransmitted(true), strategy.state.value.let { it.status to it.message })
        // With transmit false, all three orders sit at TWS untransmitted and no fill can arrive.
        assertEquals(listOf(false, false, false), orders().map { it.transmit })
        assertEquals(orders().map { it.orderRef }.toSet(), storedOrderRefs())
    }
}
