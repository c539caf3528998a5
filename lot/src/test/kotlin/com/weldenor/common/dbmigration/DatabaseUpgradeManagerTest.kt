/*
 * Tests DatabaseUpgradeManager on fresh file databases from TestDatabases: a full run to version
 * 38 that is then repeated, refusal of a database whose stored version is above the target, and
 * data kept across upgrade 18. Each test builds its own data source and closes it in finally as a
 * HikariDataSource. The stored version is read back through dbVersion after every run.
 */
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
import kotlin.test.assertTrue

class DatabaseUpgradeManagerTest {

    @Test
    fun `all upgrades bring a fresh database to version 38 and a second run changes nothing`() {
        val dataSource = TestDatabases.newFileDatabase()
        try {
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
            // The version row is written by hand with the migration helpers, so the manager meets
            // a database one step ahead of its target of 38.
            Sql2o(dataSource, MigrationQuirks).open().use { con ->
                con.jdbcConnection.autoCommit = false
                // A fresh database reports version 0 before any upgrade has run.
                assertEquals(0, con.fetchCurrentDatabaseVersion())
                con.updateDbVersionTable(39)
                // autoCommit was switched off above, so the version 39 reaches the database only
                // through this commit; commit(false) leaves closing to use.
                con.commit(false)
            }
            assertFailsWith<IllegalArgumentException> {
                DatabaseUpgradeManager(UPGRADE_PACKAGE, 38, TestDatabases.typeRegistry()).updateDatabase(dataSource)
            }
            // Checked after the failure: the refused run left the stored version at 39.
            assertEquals(39, dataSource.dbVersion())
        } finally {
            (dataSource as HikariDataSource).close()
        }
    }

    @Test
    fun `upgrade 18 keeps the generic values that a version 17 database holds`() {
        val dataSource = TestDatabases.newFileDatabase()
        try {
            // Stopping at 17 gives the schema as it was before upgrade 18, so rows can be written
            // in that layout.
            DatabaseUpgradeManager(UPGRADE_PACKAGE, 17, TestDatabases.typeRegistry()).updateDatabase(dataSource)
            dataSource.connection.use { con ->
                con.prepareStatement("INSERT INTO \"generic_container\" (\"uuid\", \"version\") VALUES (?, 1)").use { it.setString(1, "c1"); it.executeUpdate() }
                con.prepareStatement("INSERT INTO \"generic_value\" (\"uuid\", \"version\", \"container_id\", \"int_value\") VALUES (?, 1, ?, 7)")
                    .use { it.setString(1, "v1"); it.setString(2, "c1"); it.executeUpdate() }
                // Committed so the rows are in place before the next manager run takes its own
                // connections.
                con.commit()
            }
            // A second manager with target 18 starts from version 17 and runs the step to 18.
            DatabaseUpgradeManager(UPGRADE_PACKAGE, 18, TestDatabases.typeRegistry()).updateDatabase(dataSource)
            assertEquals(18, dataSource.dbVersion())
            dataSource.connection.use { con ->
                con.createStatement().executeQuery("SELECT \"int_value\" FROM \"generic_value\"").use { assertTrue(it.next()); assertEquals(7, it.getInt(1)) }
            }
        } finally {
            (dataSource as HikariDataSource).close()
        }
    }
}
