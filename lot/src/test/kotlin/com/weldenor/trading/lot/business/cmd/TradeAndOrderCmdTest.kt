/*
 * Runs the trade and order commands against a database connected before and disconnected after
 * each test, then reads results back through query beans or DB.find and not through the returned
 * objects. Trades are created and updated by commands, an order is marked done once and a later
 * outcome is ignored, CreateTradeAndOrderCmd takes lookup lambdas for strategy and trade and links
 * its orders to the trade returned, and SplitIbTwsExecutionCmd divides a saved execution into
 * associations. Because each check reloads from the database, it shows the command stored the
 * change.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.common.optional.optional
import io.ebean.DB
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant

/**
 * The trade and order commands on a fresh HSQLDB file database, started like LotDatabaseManagerTest.
 */
class TradeAndOrderCmdTest {

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    @Test
    fun `CreateTradeCmd saves a planned trade and SetTradeStateCmd stores its new state`() {
        // The description is passed wrapped by optional().
        val trade = CreateTradeCmd("SPX iron condor", autoClean = true, description = "weekly".optional()).execute().trade

        // Reloaded by uuid, so the assertions see stored values.
        val read = QTradeDB().uuid.eq(trade.getUuid()).findOne()!!
        assertEquals("SPX iron condor", read.getName())
        assertEquals("weekly", read.getDescription())
        assertTrue(read.getAutoClean())
        // A newly created trade starts as PLANNED.
        assertEquals(TradeState.PLANNED, read.getState())

        SetTradeStateCmd(read, TradeState.ACTIVE).execute()
        assertEquals(TradeState.ACTIVE, DB.find(TradeDB::class.java, trade.getUuid())!!.getState())
    }

    @Test
    fun `UpdateTradeCmd saves a new caption of a loaded trade`() {
        val trade = CreateTradeCmd("old", autoClean = false).execute().trade

        // The trade is loaded fresh and UpdateTradeCmd changes that instance; the caption is
        // stored as the name.
        val loaded = DB.find(TradeDB::class.java, trade.getUuid())!!
        UpdateTradeCmd(loaded, caption = "new".optional()).execute()

        assertEquals("new", DB.find(TradeDB::class.java, trade.getUuid())!!.getName())
    }

    @Test
    fun `MarkOrderDoneCmd marks an order created by CreateOrderCmd once`() {
        // Orders are given as pairs of reference and content; here a single one.
        CreateOrderCmd(arrayOf("ref-1" to "BUY 1 SPX"), account = "U1234567").execute()

        MarkOrderDoneCmd("ref-1", MarkOrderDoneCmd.Outcome.FILLED).execute()
        // an order already filled is not overwritten
        MarkOrderDoneCmd("ref-1", MarkOrderDoneCmd.Outcome.CANCELED).execute()

        val order = QOrderDB().ident.eq("ref-1").findOne()!!
        assertEquals("BUY 1 SPX", order.getContent())
        assertEquals("U1234567", order.getAccount())
        // Created without a trade, so no trade is linked.
        assertNull(order.getTrade())
        assertNotNull(order.getCreated())
        assertNotNull(order.getFilled())
        // Filled is set by the first call and canceled stays null, so the second outcome left no
        // trace.
        assertNull(order.getCanceled())
    }

    @Test
    fun `CreateTradeAndOrderCmd links its orders to the trade it finds`() {
        // Both lambdas save new entities; the strategy returned by the first is passed to
        // findOrCreateTrade.
        val cmd = CreateTradeAndOrderCmd(
            findOrCreateStrategy = { StrategyDB().apply { name = "SPX" }.also { DB.save(it) } },
            findOrCreateTrade = { strategy ->
                TradeDB().apply { name = "SPX 1"; setStrategy(strategy) }.also { DB.save(it) }
            },
            orders = arrayOf("ref-a" to "SELL 1 SPX", "ref-b" to "BUY 1 SPX"),
            account = "U1234567",
        ).execute()

        val read = QTradeDB().uuid.eq(cmd.trade.getUuid()).findOne()!!
        // Compared as a set, so the order of the trade's orders does not matter.
        assertEquals(setOf("ref-a", "ref-b"), read.getOrders().map { it.getIdent() }.toSet())
        assertEquals("SPX", read.getStrategy()!!.name)
    }

    @Test
    fun `SplitIbTwsExecutionCmd splits a TWS execution of 10 shares into associations of 4 and 6`() {
        val tws = IbTwsExecutionDB().apply {
            setExecId("exec-split")
            setAccountId("U1234567")
            setSymbol("SPY")
            setSide("BOT")
            setShares(XBigNum("10"))
            setPrice(XBigNum("500"))
            setCurrency("USD")
            setCommission(XBigNum.ZERO)
            setFxRatePrice(XBigNum.ONE)
            setFxRateCommission(XBigNum.ONE)
            setTime(Instant.fromEpochSeconds(1_760_000_000L))
        }
        DB.save(tws)

        // 4 + 6 equals the execution's 10 shares.
        SplitIbTwsExecutionCmd(tws, XBigNum("4"), XBigNum("6")).execute()

        val saved = DB.find(ExecutionAssociationDB::class.java).where().eq("ibTwsExecution.uuid", tws.getUuid()).findList()
        // Sorted, so the order in which the associations come back does not matter.
        assertEquals(listOf(4, 6), saved.map { it.quantity.toInt() }.sorted())
    }
}
