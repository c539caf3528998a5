package com.weldenor.trading.lot.app.relay

import com.weldenor.common.dbmigration.TestDatabases
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * A strategy's defaults on a fresh database: the first store creates the strategy and its generic
 * container, a later store overwrites the value in the container read back from the database.
 */
class StrategyDefaultsStoreTest {

    /**
     * Every test gets a fresh database, and the AfterTest disconnects it, so nothing stored here
     * is left for the next test.
     */
    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    @Test
    fun `defaults are saved on a fresh database, read back and overwritten`() {
        // On a fresh database nothing is stored yet, so load gives null rather than default
        // values.
        assertNull(IncomeTradeDefaultsStore.load())

        IncomeTradeDefaultsStore.store(IncomeTradeDefaults(accountId = "DU1234567", transmitToExchange = true, praemie = 1500.0))
        assertEquals(IncomeTradeDefaults("DU1234567", true, 1500.0), IncomeTradeDefaultsStore.load())

        // The same account is stored again with other values. load must give the new values, not
        // the first ones.
        IncomeTradeDefaultsStore.store(IncomeTradeDefaults(accountId = "DU1234567", transmitToExchange = false, praemie = 800.0))
        assertEquals(IncomeTradeDefaults("DU1234567", false, 800.0), IncomeTradeDefaultsStore.load())
    }
}
