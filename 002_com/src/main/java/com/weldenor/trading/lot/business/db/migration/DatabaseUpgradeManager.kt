/*
 * Brings the database schema up to DATABASE_VERSION by running numbered upgrade classes in order.
 * updateDatabase first reads the stored version in its own transaction and rejects a database
 * newer than the application. It then loads every upgrade class by name and builds each one's
 * commands. Upgrades already applied are replayed only against the meta model, so that it matches
 * the existing schema. Each missing upgrade is then run against both the real database and the
 * meta model, and the stored version is set and committed after every upgrade.
 */
package com.weldenor.trading.lot.business.db.migration

import com.weldenor.common.dbmigration.dialect.AbstractDatabaseDialect
import com.weldenor.common.dbmigration.dialect.MetaModelDialect
import com.weldenor.common.dbmigration.meta.Database
import org.slf4j.LoggerFactory
import org.sql2o.Sql2o
import javax.sql.DataSource
import kotlin.reflect.full.createInstance

/**
 * Upgrades the database (if necessary).
 */
object DatabaseUpgradeManager {
    /**
     * Target schema version; upgrade classes are loaded by number up to this value.
     */
    private const val DATABASE_VERSION = 47

    private val logger = LoggerFactory.getLogger(DatabaseUpgradeManager::class.java)

    /**
     * Upgrades the database.
     */
    fun updateDatabase(dataSource: DataSource) {
        // get current database version
        Sql2o(dataSource).open().use { con ->

            con.jdbcConnection.autoCommit = false
            // The commit is needed because reading the version may first create and fill the
            // dbversion table.
            val currentVersion = fetchCurrentDatabaseVersion(con)
            con.commit(false)
            require(currentVersion <= DATABASE_VERSION) {
                "Aktuelle Datenbank (version = $currentVersion) ist " +
                    "neuer als die Anwendung (APPLICATION_DB_VERSION = $DATABASE_VERSION)."
            }
            logger.info("Aktuelle Datenbankversion = $currentVersion")
            logger.info("Ziel-Datenbankversion = $DATABASE_VERSION")
            val availableUpgrades = collectAvailableUpgrades()
            // With current version 45 and keys 44 and 46, 44 counts as executed and 46 as missing.
            val missingUpgrades = availableUpgrades.filter { it.key > currentVersion }
            val executedUpgrades = availableUpgrades.filter { it.key <= currentVersion }
            // Commands are built once per upgrade, so the replay loop and the apply loop share the
            // same command list.
            val mapUpgradeToCommands = availableUpgrades.values.associateWith { upgrade ->
                upgrade.apply { buildCommands() }.commands
            }
            val databaseDialect = findDatabaseDialect(dataSource)
            // This cast throws ClassCastException when the dialect is not an
            // AbstractDatabaseDialect subclass.
            val database = Database(databaseDialect as AbstractDatabaseDialect)
            val metaModelDialect = MetaModelDialect(databaseDialect)
            // re-execute already executedUpgrades for the meta model
            for (upgrade in executedUpgrades.values) {
                logger.debug("Executing ${upgrade::class.simpleName}")
                for (command in mapUpgradeToCommands.getValue(upgrade)) {
                    metaModelDialect.execute(con, database, command)
                }
            }
            // Upgrades run in ascending order because the map keeps insertion order and keys are
            // inserted ascending.
            for ((version, upgrade) in missingUpgrades) {
                val commands = mapUpgradeToCommands.getValue(upgrade)
                logger.info("Executing ${upgrade::class.simpleName}")
                for (command in commands) {
                    databaseDialect.execute(con, database, command)
                    metaModelDialect.execute(con, database, command)
                }
                updateDbVersionTable(con, version)
                // A commit after each upgrade means a later failure leaves the stored version at
                // the last finished upgrade.
                con.commit(false)
            }
        }
    }

    private fun collectAvailableUpgrades(): Map<Int, AbstractDatabaseUpgrade> {
        val upgrades = mutableMapOf<Int, AbstractDatabaseUpgrade>()
        var upgradeNumber = 1
        // steps between upgrade numbers are not necessarily 1
        while (upgradeNumber <= DATABASE_VERSION) {
            val upgradeClassName = buildUpgradeClassName(upgradeNumber)
            // This throws ClassNotFoundException if any number reached through the steps has no
            // matching class.
            val c = Class.forName(upgradeClassName)
            val clazz = c.kotlin
            val upgrade = clazz.createInstance() as AbstractDatabaseUpgrade
            upgrades[upgradeNumber] = upgrade
            // Each upgrade's step sets the next number to load; for example, upgrade 1 with step 2
            // means upgrade 3 is loaded next.
            upgradeNumber += upgrade.step
        }
        return upgrades
    }

    private fun buildUpgradeClassName(upgradeNumber: Int): String {
        val qualifiedName = Upgrade001::class.qualifiedName!!
        // For example, prefix plus "Upgrade" becomes prefix plus "Upgrade012" for number 12; 1000
        // stays "1000" because padStart never truncates.
        val baseClassName = qualifiedName.substringBefore("001")
        return baseClassName + upgradeNumber.toString().padStart(3, '0')
    }
}
