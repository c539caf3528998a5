package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.TestDatabases.UPGRADE_PACKAGE
import com.weldenor.common.dbmigration.TestDatabases.dbVersion
import com.weldenor.common.dbmigration.migration.MigrationQuirks
import com.weldenor.common.dbmigration.migration.fetchCurrentDatabaseVersion
import com.weldenor.common.dbmigration.migration.updateDbVersionTable
import com.zaxxer.hikari.HikariDataSource
import org.sql2o.Sql2o
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DatabaseUpgradeManagerTest {

    @Test
    fun `all upgrades bring a fresh database to version 38 and a second run changes nothing`() {
        // Each test gets its own file database, so versions never leak between tests.
        val dataSource = TestDatabases.newFileDatabase()
        try {
            // The target version is 38, so only upgrades up to 38 apply.
            DatabaseUpgradeManager(UPGRADE_PACKAGE, 38, TestDatabases.typeRegistry()).updateDatabase(dataSource)
            assertEquals(38, dataSource.dbVersion())

            // A second run only replays the upgrades into the metamodel; re-running any of them
            // would fail on the existing tables.
            DatabaseUpgradeManager(UPGRADE_PACKAGE, 38, TestDatabases.typeRegistry()).updateDatabase(dataSource)
            assertEquals(38, dataSource.dbVersion())
        } finally {
            (dataSource as HikariDataSource).close()
        }
    }

    @Test
    fun `a database newer than the program is refused and left untouched`() {
        val dataSource = TestDatabases.newFileDatabase()
        try {
            // The newer version is written directly and committed before the manager opens its own
            // connection, so the manager sees 39.
            Sql2o(dataSource, MigrationQuirks).open().use { con ->
                con.jdbcConnection.autoCommit = false
                // A fresh database reads as version 0 before anything is written.
                assertEquals(0, con.fetchCurrentDatabaseVersion())
                con.updateDbVersionTable(39)
                con.commit(false)
            }
            // 39 is above the program's 38, so the manager must refuse.
            assertFailsWith<IllegalArgumentException> {
                DatabaseUpgradeManager(UPGRADE_PACKAGE, 38, TestDatabases.typeRegistry()).updateDatabase(dataSource)
            }
            // The refusal must leave the stored version unchanged.
            assertEquals(39, dataSource.dbVersion())
        } finally {
            (dataSource as HikariDataSource).close()
        }
    }
}
