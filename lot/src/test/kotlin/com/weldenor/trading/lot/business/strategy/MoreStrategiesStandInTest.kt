/*
 * Drives FibonacciStrategy, SmartEntryOptionsStrategy and MMSStrategy through a real TwsSession
 * that connects over a local port to a TwsStandIn serving the StandInState book. Each test runs
 * inside connected, which connects the session and builds a Market and a Desk from its prices,
 * catalog, orders and portfolio. stop closes the session and the server, clears
 * ContractManager.impl and disconnects the lot database when a test opened it. Results are checked
 * on the book's orders under book.lock, on the strategies' state flows and on stored order rows.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.today
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.plus

/**
 * Fibonacci, Smart entry options and MMS through the program's TWS session against the TWS stand-in (SPY 520,
 * SPX 5200 with its ES future), the licence refused: Fibonacci's bracket on the ES future reaches TWS and learns
 * of its entry's fill when the price falls (pushed at once, as TWS does); Smart entry options and MMS find their
 * strikes by quote and stop at the licence's quantity cap. Chains are taken for a trading day, not the weekday.
 */
class MoreStrategiesStandInTest {

    private val account = "DU1234567"
    /**
     * Prices are given as text lines of symbol, price and, for an index, IND; the ES price read in
     * the tests comes from this book.
     */
    private val book = StandInState(account = account).apply { loadPrices(listOf("SPY 520", "SPX 5200 IND")) }
    /**
     * A free port chosen by the system and released at once, so the server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val standIn = TwsStandIn(book, port).start()
    /**
     * connect is not called here but in connected, inside each test's timeout.
     */
    private val session = TwsSession("127.0.0.1", port, clientId = 22, catalogFactory = ::TwsContractManager)
    /**
     * Set by the tests that open the lot database, so stop disconnects it only then.
     */
    private var db = false

    @AfterTest
    fun stop() {
        session.close()
        standIn.close()
        // One test installs the session's catalog as the global contract manager; resetting it
        // keeps that out of later tests.
        ContractManager.impl = null
        if (db) TestDatabases.disconnectLot()
    }

    private fun connected(block: suspend CoroutineScope.(Market, Desk) -> Unit) = runBlocking {
        // A single 120-second bound covers the connect and the whole test body.
        withTimeout(120.seconds) {
            session.connect()
            // assertNotNull fails the test early when the connected session has no prices or no
            // catalog.
            val market = Market(ConnectionKey("tws"), assertNotNull(session.prices), assertNotNull(session.catalog), true)
            block(market, Desk(AccountKey(account), account, market, session.catalog, session.orders, session.portfolio, true))
        }
    }

    /** Today in New York, or the next weekday when today is none. */
    private fun tradingDay() = generateSequence(today(newYorkTimezone)) { it.plus(DatePeriod(days = 1)) }
        .first { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }

    @Test
    fun `fibonacci's bracket on the ES future reaches TWS and learns of the entry's fill when the price falls`() = connected { market, desk ->
        TestDatabases.connectLot().also { db = true }
        // the futures search of the Fibonacci screen
        val es = assertIs<Future>(market.catalog!!.searchUnderlyings("ES", false, false, true).results.toList().first { it.underlying is Future }.underlying)
        // The price goes through its string form into a Double for the arithmetic below.
        val price = market.prices.getPrice(es)!!.price.toString().toDouble()
        val strategy = FibonacciStrategy()
        // Low 300 under and high 100 over the current price, a 400-point range; measured down from
        // the high, 61.8 % is about 247 and 75 % is 300 points, roughly 147 and 200 under the
        // price, which is why the later drop of 170 lies between entry and stop.
        strategy.prepareFiboTrade(market, es, (price - 300).toXBigNum(), (price + 100).toXBigNum(), 20000.toXBigNum())
        // trade is null when preparation failed; the message then shows the whole state.
        val trade = assertNotNull(strategy.state.value.trade, "${strategy.state.value}")

        // its entry loop polls without suspending, so it runs apart from the test's thread
        val placing = CoroutineScope(Dispatchers.Default).async { strategy.placeOrder(desk, null, 1, true) }
        // Waits until entry, target and stop are all in the book before the price moves; the book
        // is read under its lock because the server writes to it.
        while (synchronized(book.lock) { book.orders.size } < 3) delay(100.milliseconds)
        // ES 170 points lower: through the 61.8 % entry, above the 75 % stop
        standIn.setPrices(listOf("SPX ${5200 * (price - 170) / price} IND"))
        // The placing job runs in its own scope outside runBlocking, so a timeout alone would not
        // stop it; the cancel in finally does.
        try { withTimeout(15.seconds) { placing.await() } } finally { placing.cancel() }

        assertEquals(StrategyStatus.Success to StrategyMessage.TradeSetupFinished, strategy.state.value.let { it.status to it.message })
        // Each order is reduced to type, side, price and status; auxPrice is used when lmtPrice is
        // null, as for a stop.
        val orders = synchronized(book.lock) { book.orders.values.map { listOf(it.orderType, it.action, it.lmtPrice ?: it.auxPrice, it.status) } }
        // Only the entry is filled; the profit target at lvl50 and the stop at lvl75 stay
        // submitted.
        assertEquals(listOf(listOf("LMT", "BUY", trade.lvl61, "Filled"), listOf("LMT", "SELL", trade.lvl50, "Submitted"),
            listOf("STP", "SELL", trade.lvl75, "Submitted")), orders)
    }

    @Test
    fun `fibonacci with a cross-trading contract stores each order's text under that order's ref`() = connected { market, desk ->
        TestDatabases.connectLot().also { db = true }
        val es = assertIs<Future>(market.catalog!!.searchUnderlyings("ES", false, false, true).results.toList().first { it.underlying is Future }.underlying)
        val price = market.prices.getPrice(es)!!.price.toString().toDouble()
        val strategy = FibonacciStrategy()
        strategy.prepareFiboTrade(market, es, (price - 300).toXBigNum(), (price + 100).toXBigNum(), 20000.toXBigNum())

        // the conditions on the ES future are looked up through the program's contract manager, as LegacyBridge sets it
        ContractManager.impl = session.catalog as TwsContractManager
        // Stock.SPY is passed as the cross-trading contract and the last flag is false, unlike the
        // first test; no price move is made before waiting.
        val placing = CoroutineScope(Dispatchers.Default).async { strategy.placeOrder(desk, Stock.SPY, 1, false) }
        try { withTimeout(15.seconds) { placing.await() } } finally { placing.cancel() }

        // Each stored order row yields its ident and its text.
        val stored = QOrderDB().findList().map { it.getIdent() to it.getContent() }
        assertEquals(3, stored.size)
        // Every text must carry its own ident in a REF clause, so no order's text was stored under
        // another order's ref.
        stored.forEach { (ref, text) -> assertTrue("REF \"$ref\"" in text, text) }
    }

    @Test
    fun `smart entry options finds its short put by bid, and its order stops at the licence cap`() = connected { market, desk ->
        val strategy = SmartEntryOptionsStrategy().apply { underlying = SmartEntryUnderlying.SPY }
        // Puts for the trading day in class SPY, sorted by strike before the subscription sees
        // them.
        val puts = market.catalog!!.searchOptions(Stock.SPY, tradingDay(), right = Right.PUT, tradingClass = "SPY").sortedBy { it.strike }
        // The subscription is a child of runBlocking, which would wait for it forever, so it is
        // cancelled once a strike is found.
        val tracking = launch { strategy.runStrikeSubscription(XBigNum.ONE, SmartEntryOptionsStrategy.StrikeType.SHORT_PUT, market, puts) }
        // The first state with a short put strike is taken; its bid has to reach the XBigNum.ONE
        // passed above.
        val strike = withTimeout(30.seconds) { strategy.state.first { it.shortPutStrike != null }.shortPutStrike!! }
        tracking.cancel()
        assertTrue(strike.option.right == Right.PUT && strike.bid!! >= XBigNum.ONE, "$strike")

        // With the licence refused, placing stops at the quantity check, and the message carries
        // the cap of 0.
        strategy.placeOrder(desk, Direction.SHORT, 1, strike.option, strike.midPrice(), null, null, null, null, true)
        assertEquals(StrategyMessage.QuantityLimitExceeded(0), strategy.state.value.message)
    }

    @Test
    fun `MMS finds its SPXW short put by bid`() = connected { market, _ ->
        val strategy = MMSStrategy()
        val puts = market.catalog!!.searchOptions(Index.SPX, tradingDay(), right = Right.PUT, tradingClass = "SPXW").sortedBy { it.strike }
        // The 2.0 passed here is the minimum bid asserted below.
        val tracking = launch { strategy.runStrikeFinder(market, MMSStrategy.StrikeLeg.SHORT, Right.PUT, puts, 2.0, 0.5) }
        val strike = withTimeout(30.seconds) { strategy.state.first { it.shortStrike != null }.shortStrike!! }
        tracking.cancel()
        // The strike must come from the SPXW class that the search asked for.
        assertTrue(strike.option.tradingClass == "SPXW" && strike.bid!! >= 2.toXBigNum(), "$strike")
    }
}
