/*
 * Builds trades report data on a test database with USD as system currency: setUp saves one
 * account and two trades, each filled by a buy and a sell TWS execution of 10 shares assigned
 * through AssignIbTwsExecutionToTradeCmd. The tests read that data through four paths: the state
 * flow of TradesPaneController, CsvExport, PnlService.snapshot with its text filter, and
 * EquityCurveEngine with a fixed clock. allFilter selects every account and trade state, and its
 * toPnlQuery result feeds both the export and the snapshot. tearDown disconnects the database
 * after each test.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.cmd.AssignIbTwsExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.CreateTradeCmd
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.export.CsvExport
import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots
import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveEngine
import io.ebean.DB
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * Trades report (Trades2ReportView's controller path) on the test database: two trades made with
 * CreateTradeCmd, each filled by TWS executions assigned with AssignIbTwsExecutionToTradeCmd.
 */
class TradesReportTest {

    /**
     * Kept so the tests can limit queries to these trades by uuid.
     */
    private lateinit var spy: TradeDB
    private lateinit var qqq: TradeDB

    @BeforeTest
    fun setUp() {
        TestDatabases.connectLot { it.copy(systemCurrency = "USD") }
        DB.save(AccountDB().apply { setName("Test"); setAccountNbr("U1234567"); setBaseCurrency("USD") })
        // SPY: +100 realized, QQQ: -50 realized (10 shares each, round trip)
        spy = CreateTradeCmd("SPY swing", autoClean = false).execute().trade
        // Buy at 400 and sell at 410 of 10 shares give (410 - 400) * 10 = 100; the second trade
        // gives (295 - 300) * 10 = -50.
        fill(spy, "SPY", "BOT", "400", 1)
        fill(spy, "SPY", "SLD", "410", 2)
        qqq = CreateTradeCmd("QQQ swing", autoClean = false).execute().trade
        fill(qqq, "QQQ", "BOT", "300", 3)
        fill(qqq, "QQQ", "SLD", "295", 4)
    }

    @AfterTest
    fun tearDown() = TestDatabases.disconnectLot()

    /**
     * n gives each execution its own exec id and a time n minutes after a fixed base, so the fills
     * happen in the order of n.
     */
    private fun fill(trade: TradeDB, symbol: String, side: String, price: String, n: Long) {
        val tws = IbTwsExecutionDB().apply {
            setExecId("exec-$symbol-$n")
            setAccountId("U1234567")
            setSymbol(symbol)
            setSide(side)
            setShares(XBigNum("10"))
            setPrice(XBigNum(price))
            setCurrency("USD")
            // Zero commission and fx rates of one keep the realized P&L at price difference times
            // shares.
            setCommission(XBigNum.ZERO)
            setFxRatePrice(XBigNum.ONE)
            setFxRateCommission(XBigNum.ONE)
            setTime(Instant.fromEpochSeconds(1_760_000_000L + n * 60))
        }
        DB.save(tws)
        AssignIbTwsExecutionToTradeCmd(tws, trade).execute()
    }

    /**
     * Starts from EMPTY, marks it initialized and selects every account and state, so the filter
     * excludes nothing.
     */
    private fun allFilter() = FilterState.EMPTY.copy(
        initialized = true,
        allAccounts = DB.find(AccountDB::class.java).findList(),
        selectedAccount = DB.find(AccountDB::class.java).findList(),
        allStates = TradeState.entries,
        selectedStates = TradeState.entries,
    )

    @Test
    fun `the report lists both trades with their realized P&L`() = runBlocking {
        // The screen's controller loads every account, strategy and state, then the P&L rows.
        val job = Job()
        val rows = try {
            // The flow is taken until a list of two trades appears, skipping earlier emissions;
            // the timeout bounds the wait and job.cancel stops the controller afterwards.
            withTimeout(20.seconds) { TradesPaneController(job).state.map { it.trades.trades }.first { it.size == 2 } }
        } finally {
            job.cancel()
        }

        // The rows are expected with the loss-making trade first.
        assertEquals(listOf("QQQ swing", "SPY swing"), rows.map { it.trade.getName() })
        // Each realizedPnl goes through its text form into XBigNum, so the comparison is made on
        // XBigNum values; null stays null.
        assertEquals(listOf(XBigNum("-50"), XBigNum("100")), rows.map { it.realizedPnl?.let { p -> XBigNum(p.toString()) } })
    }

    @Test
    fun `the CSV export of the shown trades writes both`() = runBlocking {
        // The query is limited to the two trades by uuid.
        val query = allFilter().toPnlQuery(nyToday()).copy(trades = setOf(spy.getUuid(), qqq.getUuid()))
        val out = ByteArrayOutputStream()

        CsvExport.exportTrades(query, "USD", out)

        val csv = out.toString(Charsets.UTF_8)
        assertTrue("SPY swing" in csv && "QQQ swing" in csv, csv)
    }

    @Test
    fun `a blank trade filter is not applied and an unmatched one shows no trade`() = runBlocking {
        val result = PnlService.snapshot(allFilter().toPnlQuery(nyToday()), "USD")

        // A filter of only spaces keeps both rows; "spy" finds the trade named with capitals, so
        // the match here ignores case.
        assertEquals(2, result.toTradeRows("   ").size)
        assertEquals(listOf("SPY swing"), result.toTradeRows("spy").map { it.trade.getName() })
        assertTrue(result.toTradeRows("no such trade").isEmpty())
    }

    @Test
    fun `the equity curve runs from the first execution through today's closes`() {
        // IWM: bought on the first day (Thursday), sold on the next before its close, which is "now"
        val iwm = CreateTradeCmd("IWM swing", autoClean = false).execute().trade
        // n = 5 puts the buy 300 s after the base time; n = 1445 puts the sell 86,700 s after it,
        // exactly 86,400 s (one day) after the buy.
        fill(iwm, "IWM", "BOT", "200", 5)
        fill(iwm, "IWM", "SLD", "210", 1445)
        val now = Instant.parse("2025-10-10T16:00:00Z")
        // The anonymous Clock fixes "now", so the last curve point has a known time.
        val curve = EquityCurveEngine.calculate(
            LotRepository.lots(PnlQuery(trades = setOf(spy.getUuid(), iwm.getUuid()))), "USD", FxLookup.default,
            PriceSnapshots::between, emptyMap(), object : Clock { override fun now() = now },
        )
        // 0 at the first execution, SPY's +100 at Thursday's close, IWM's +100 added now
        assertEquals(listOf(0.0, 100.0, 200.0), curve.points.map { it.cumulativePnl })
        // The last point sits at the fixed clock time.
        assertEquals(now.epochSeconds, curve.points.last().epochSeconds)
    }
}
