/*
 * Sets up a USD test database with one account and creates a trade. It saves a TWS execution
 * selling 2 SPY put contracts and assigns it to the trade. It then reads the trade's open
 * positions through PnlService. The single row must carry the execution's symbol and a position of
 * -2, negative because the side is "SLD".
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.cmd.AssignIbTwsExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.CreateTradeCmd
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import io.ebean.DB
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

/**
 * The assignment screen's open-positions table (OpenPositionsPaneMC) shows an option position
 * once its TWS execution is assigned to a trade.
 */
class AssignedOptionPositionTest {

    @BeforeTest
    fun setUp() {
        // USD matches the execution's currency below, whose fx rates are 1.
        TestDatabases.connectLot { it.copy(systemCurrency = "USD") }
        // This account number is the one the execution's setAccountId refers to.
        DB.save(AccountDB().apply { setName("Test"); setAccountNbr("U1234567"); setBaseCurrency("USD") })
    }

    @AfterTest
    fun tearDown() = TestDatabases.disconnectLot()

    @Test
    fun `an assigned short put shows as an open position of its trade`() = runBlocking {
        val trade = CreateTradeCmd("SPY short put", autoClean = false).execute().trade
        val tws = IbTwsExecutionDB().apply {
            setExecId("exec-put-1")
            setAccountId("U1234567")
            setSymbol("SPY OPT 2026-12-18 P 600")
            setSide("SLD")
            setShares(XBigNum("2"))
            setPrice(XBigNum("3.5"))
            setCurrency("USD")
            setCommission(XBigNum.ZERO)
            setFxRatePrice(XBigNum.ONE)
            setFxRateCommission(XBigNum.ONE)
            setMultiplier(XBigNum("100"))
            // A fixed instant keeps the execution independent of the clock.
            setTime(Instant.fromEpochSeconds(1_760_000_000L))
        }
        DB.save(tws)
        AssignIbTwsExecutionToTradeCmd(tws, trade).execute()

        // The query is limited to this trade's uuid, and its rows are read for that same uuid.
        val rows = PnlService.snapshot(PnlQuery(setOf(trade.getUuid()))).openPositionRows(trade.getUuid())

        assertEquals(listOf("SPY OPT 2026-12-18 P 600"), rows.map { it.symbol })
        // The position is compared through its string form, so the check holds whatever numeric
        // type openPositionRows uses.
        assertEquals(XBigNum("-2"), rows.single().position.let { XBigNum(it.toString()) })
    }
}
