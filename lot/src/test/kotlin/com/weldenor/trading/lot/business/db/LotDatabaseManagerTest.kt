/*
 * Each test gets a database from TestDatabases.connectLot before it runs and gives it back with
 * disconnectLot afterwards. Entities are filled through Kotlin properties and setters, saved with
 * DB.save, and read back with DB.find by uuid or with a QTradeDB query, so one round trip checks
 * both the write and the read side of the mapping. newTrade is the shared helper that stores a
 * named trade in a given state.
 */
package com.weldenor.trading.lot.business.db

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import io.ebean.DB
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

/**
 * Runs the program's own database start (upgrades, then Ebean with the entities of the module) on
 * a fresh HSQLDB file database below a temporary app home.
 */
class LotDatabaseManagerTest {

    /**
     * Runs before every test, because the DB calls below rely on the connection it opens.
     */
    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    /**
     * Runs after every test, pass or fail, so the next test starts from a fresh connection of its
     * own.
     */
    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    /**
     * Saves the trade at once, so it has a uuid for later lookups and can be the parent of
     * executions. Every trade made here has the same name, so tests find it by uuid or by state,
     * never by name.
     */
    private fun newTrade(state: TradeState): TradeDB {
        val trade = TradeDB()
        trade.name = "SPX iron condor"
        trade.setState(state)
        DB.save(trade)
        return trade
    }

    @Test
    fun `Ebean saves and reads back an account and a trade with its executions`() {
        val account = AccountDB()
        account.name = "IB  U1234567"
        account.setAccountNbr("U1234567")
        account.baseCurrency = "EUR"
        account.setDemo(true)
        DB.save(account)
        // The account is saved before the executions, so each execution refers to a row that is
        // already stored.
        val trade = newTrade(TradeState.ACTIVE)
        // The index i is added to the epoch seconds, so the two executions are one second apart.
        // Their prices are 1.5 and -2.25, so a negative price is stored as well.
        listOf("1.5", "-2.25").forEachIndexed { i, price ->
            val execution = ExecutionDB()
            execution.timestamp = Instant.fromEpochSeconds(1_700_000_000L + i)
            execution.symbol = "SPX"
            execution.setPrice(XBigNum(price))
            execution.setCurrency("USD")
            execution.size = XBigNum.ONE
            execution.multiplier = XBigNum("100")
            execution.setAccount(account)
            execution.setTrade(trade)
            DB.save(execution)
        }

        val readAccount = DB.find(AccountDB::class.java, account.getUuid()!!)!!
        assertEquals(listOf("IB  U1234567", "U1234567", "EUR"),
            listOf(readAccount.getName(), readAccount.getAccountNbr(), readAccount.getBaseCurrency()))
        assertEquals(true, readAccount.getDemo())

        // single() fails unless exactly one trade is ACTIVE, so a leftover trade from another test
        // would also make this fail.
        val readTrade = QTradeDB().state.eq(TradeState.ACTIVE).findList().single()
        assertEquals(trade.getUuid(), readTrade.getUuid())
        assertEquals("SPX iron condor", readTrade.getName())
        // The test does not rely on the order of the collection and sorts it by timestamp instead:
        // 1_700_000_000 gives the 1.5 execution first, and 1_700_000_001 gives -2.25 second.
        val executions = readTrade.getExecutions().sortedBy { it.getTimestamp() }
        assertEquals(listOf(XBigNum("1.5"), XBigNum("-2.25")), executions.map { it.getPrice() })
        assertEquals(listOf("SPX", "SPX"), executions.map { it.getSymbol() })
        // The account number is reached through an execution loaded with the trade, which shows
        // that the account link was stored too.
        assertEquals("U1234567", executions.first().getAccount()!!.getAccountNbr())
    }

    @Test
    fun `a state set on a loaded trade through its setter is saved`() {
        val trade = newTrade(TradeState.ACTIVE)

        // A separate find gives an instance loaded from the database, so the save below updates a
        // loaded bean rather than inserting a new one.
        val loaded = DB.find(TradeDB::class.java, trade.getUuid())!!
        loaded.setState(TradeState.ARCHIVED)
        DB.save(loaded)

        // A fresh find reads the row back, so the assertion sees the stored state.
        assertEquals(TradeState.ARCHIVED, DB.find(TradeDB::class.java, trade.getUuid())!!.getState())
    }
}
