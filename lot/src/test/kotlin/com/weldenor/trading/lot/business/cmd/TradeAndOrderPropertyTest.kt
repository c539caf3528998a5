package com.weldenor.trading.lot.business.cmd

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import io.ebean.DB
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

/**
 * The trade's name, the order's ident and content and the account's name, which the commands and
 * screens use as properties, on a fresh HSQLDB file database started like TradeAndOrderCmdTest.
 */
class TradeAndOrderPropertyTest {

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    @Test
    fun `a name read through an order's trade and names written as properties come from and reach the database`() {
        val trade = CreateTradeCmd("SPX 1", autoClean = false).execute().trade
        CreateOrderCmd(arrayOf("ref-1" to "BUY 1 SPX"), account = "U1234567").execute()
        // The order is made without a trade and linked to it afterwards through a save.
        DB.save(QOrderDB().ident.eq("ref-1").findOne()!!.apply { setTrade(trade) })

        // the order's trade is loaded on first use
        assertEquals("SPX 1", QOrderDB().ident.eq("ref-1").findOne()!!.getTrade()!!.name)

        val loaded = DB.find(TradeDB::class.java, trade.getUuid())!!
        // Set through the property, not a setter. The re-read below shows that the save still
        // takes the change.
        loaded.name = "SPX 2"
        DB.save(loaded)
        val order = QOrderDB().ident.eq("ref-1").findOne()!!
        order.content = "SELL 1 SPX"
        DB.save(order)

        // Read back through the getter, so the property write and getter read meet the same
        // column.
        assertEquals("SPX 2", DB.find(TradeDB::class.java, trade.getUuid())!!.getName())
        assertEquals("SELL 1 SPX", QOrderDB().ident.eq("ref-1").findOne()!!.content)
    }

    @Test
    fun `an account name read through an execution and a name written as a property come from and reach the database`() {
        // The double space is part of the name and must survive the round trip unchanged.
        val account = AccountDB().apply { name = "IB  U1"; setAccountNbr("U1"); baseCurrency = "EUR" }
        DB.save(account)
        val execution = ExecutionDB().apply {
            timestamp = Instant.fromEpochSeconds(1_700_000_000L); symbol = "SPX"; size = XBigNum.ONE; multiplier = XBigNum.ONE
            setAccount(account); setTrade(CreateTradeCmd("SPX 1", autoClean = false).execute().trade)
        }
        DB.save(execution)

        // the execution's account is loaded on first use, as in the CSV export's account column
        assertEquals("IB  U1", DB.find(ExecutionDB::class.java, execution.getUuid())!!.getAccount()!!.name)

        // The uuid is only set by the save above, hence the non-null assertion.
        val loaded = DB.find(AccountDB::class.java, account.getUuid()!!)!!
        loaded.name = "IB  U2"
        DB.save(loaded)
        assertEquals("IB  U2", DB.find(AccountDB::class.java, account.getUuid()!!)!!.getName())
    }
}
