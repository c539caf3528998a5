/*
 * Declares a test-only note on StrategyDB through GenericStringProperty, backed by the strategy's
 * genericContainer. The test saves a strategy, writes a value and persists it together with its
 * container and values, then clears the value with null and reads it back.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import io.ebean.DB
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * The first lambda gives the strategy's current container. The second builds a new
 * GenericContainerDB for this strategy.
 */
private var StrategyDB.note: String? by GenericStringProperty({ genericContainer }, { GenericContainerDB(this) }, "TEST", "NOTE")

/** A generic property of a strategy on a fresh test database. */
class GenericPropertyDbTest {

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    @Test
    fun `a value cleared with null reads as null afterwards`() {
        val strategy = StrategyDB().apply { name = "SPX" }.also { DB.save(it) }
        strategy.note = "weekly"
        // saved as FindOrCreateStrategyCmd saves a strategy with its container and values
        DB.saveAll(listOfNotNull(strategy, strategy.genericContainer, *strategy.genericContainer!!.values.toTypedArray()))
        assertEquals("weekly", strategy.note)

        // Null is set after the save, on the same object, which the read below checks.
        strategy.note = null

        assertNull(strategy.note)
    }
}
