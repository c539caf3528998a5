/*
 * Brings a database schema up to a target version by running numbered upgrade classes in order. It
 * reads the stored version, loads every upgrade up to the target by reflection and builds each
 * one's commands. Upgrades the database already has are replayed only into the in-memory Database
 * metamodel. Missing ones run against both the database and the metamodel. All of this shares one
 * connection with auto-commit off, and the version is recorded and committed after each upgrade.
 */
package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.dialect.MetaModelDialect
import com.weldenor.common.dbmigration.dialect.TypeRegistry
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.migration.fetchCurrentDatabaseVersion
import com.weldenor.common.dbmigration.migration.MigrationQuirks
import com.weldenor.common.dbmigration.migration.findDatabaseDialect
import com.weldenor.common.dbmigration.migration.updateDbVersionTable
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.sql2o.Sql2o
import javax.sql.DataSource
import kotlin.reflect.full.createInstance

/**
 * upgradeBasePackage is put straight in front of the class name, so it must end with a dot.
 */
class DatabaseUpgradeManager(val upgradeBasePackage: String, val targetDatabaseVersion: Int, val typeRegistry: TypeRegistry) {

    private val logger: Logger = LoggerFactory.getLogger(DatabaseUpgradeManager::class.java)

    fun updateDatabase(dataSource: DataSource) {
        Sql2o(dataSource, MigrationQuirks).open().use { con ->
            con.jdbcConnection.autoCommit = false

            val currentVersion = con.fetchCurrentDatabaseVersion()
            // Passing false makes sql2o commit the version read but keep the connection open for
            // the upgrades.
            con.commit(false)
            if (currentVersion > targetDatabaseVersion) {
                throw IllegalArgumentException("Aktuelle Datenbank (version = $currentVersion) ist neuer als die Anwendung " +
                        "(APPLICATION_DB_VERSION = $targetDatabaseVersion).")
            }
            logger.info("Aktuelle Datenbankversion = $currentVersion")
            logger.info("Ziel-Datenbankversion = $targetDatabaseVersion")

            // alle Upgrades sammeln
            val availableUpgrades = collectAvailableUpgrades()
            // mutableMapOf keeps insertion order, so both filters stay ascending; with current 3
            // and keys 1, 2, 3, 5, only 5 is missing.
            val missingUpgrades = availableUpgrades.filter { it.key > currentVersion }
            val executedUpgrades = availableUpgrades.filter { it.key <= currentVersion }

            // Upgrade-Commands bauen
            val mapUpgradeToCommands = availableUpgrades.values.associateWith {
                it.buildCommands()
                it.commands
            }

            val databaseDialect = dataSource.findDatabaseDialect(typeRegistry)
            val database = Database(databaseDialect)
            val metaModelDialect = MetaModelDialect(databaseDialect)

            // bereits ausgeführte Upgrades nur im Metamodell nachziehen
            executedUpgrades.forEach{
                logger.debug("Executing ${it.value::class.simpleName}")
                mapUpgradeToCommands.getValue(it.value).forEach{ command ->
                    metaModelDialect.execute(con, database, command)
                }
            }

            // Each upgrade commits on its own, so a failure leaves the earlier upgrades and their
            // recorded versions in place.
            missingUpgrades.forEach {
                val commands = mapUpgradeToCommands.getValue(it.value)
                logger.info("Executing ${it.value::class.simpleName}")
                commands.forEach { command ->
                    databaseDialect.execute(con, database, command)
                    metaModelDialect.execute(con, database, command)
                }
                con.updateDbVersionTable(it.key)
                con.commit(false)
            }
        }
    }

    private fun collectAvailableUpgrades(): MutableMap<Int, AbstractDatabaseUpgrade> {
        val upgrades = mutableMapOf<Int, AbstractDatabaseUpgrade>()
        var updateNumber = 1
        // The loop runs at least once, so Upgrade001 must exist, and Class.forName throws for any
        // missing class; a step of 2 on Upgrade001 makes the next lookup Upgrade003.
        do {
            val upgradeClassName = buildUpgradeClassName(updateNumber)
            val clazz = Class.forName(upgradeClassName).kotlin
            val upgrade = clazz.createInstance() as AbstractDatabaseUpgrade
            upgrades[updateNumber] = upgrade
            updateNumber += upgrade.step
        } while (updateNumber <= targetDatabaseVersion)
        return upgrades
    }

    private fun buildUpgradeClassName(updateNumber: Int): String {
        // 7 becomes "007", while 1234 keeps all four digits.
        val versionPart = updateNumber.toString().padStart(3, '0')
        return "${upgradeBasePackage}Upgrade${versionPart}"
    }
}
