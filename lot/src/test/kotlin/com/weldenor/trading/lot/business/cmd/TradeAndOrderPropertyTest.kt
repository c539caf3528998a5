package com.weldenor.trading.lot.business.cmd

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import io.ebean.DB
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The trade's name and the order's ident and content, which the commands and screens use as
 * properties, on a fresh HSQLDB file database started like TradeAndOrderCmdTest.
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
        DB.save(QOrderDB().ident.eq("ref-1").findOne()!!.apply { setTrade(trade) })

        // the order's trade is loaded on first use
        assertEquals("SPX 1", QOrderDB().ident.eq("ref-1").findOne()!!.getTrade()!!.name)

        val loaded = DB.find(TradeDB::class.java, trade.getUuid())!!
        loaded.name = "SPX 2"
        DB.save(loaded)
        val order = QOrderDB().ident.eq("ref-1").findOne()!!
        order.content = "SELL 1 SPX"
        DB.save(order)

        assertEquals("SPX 2", DB.find(TradeDB::class.java, trade.getUuid())!!.getName())
        assertEquals("SELL 1 SPX", QOrderDB().ident.eq("ref-1").findOne()!!.content)
    }
}
