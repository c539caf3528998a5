package com.weldenor.trading.lot.app.lifecycle

import com.weldenor.common.dbmigration.migration.MigrationQuirks
import com.weldenor.common.dbmigration.migration.fetchCurrentDatabaseVersion
import com.weldenor.trading.lot.business.backup.BackupManager
import com.weldenor.trading.lot.business.backup.BackupResult
import com.weldenor.trading.lot.business.config.LaunchParameters
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.db.LotDatabaseManager
import com.weldenor.trading.lot.business.entity.query.QPnlLotDB
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.sql2o.Sql2o

/**
 * The UI-less start step on a fresh app home (`--app-home`), with diagnostics switched off through
 * the SENTRY_ENABLED setting: backup step, schema at version 38, lot table built, progress rising
 * from 0 to 0.7. A second start then zips the database it finds and upgrades nothing.
 */
class AppInitializerTest {

    /**
     * The property is set before any Preferences use in this JVM. Otherwise the root would already
     * point at the user's tree.
     */
    private val appHome: Path = Files.createTempDirectory("lot-app-home").also { home ->
        // Preferences of this JVM stay in the temporary home, never in the user's own tree.
        System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString())
        // Another test of the same JVM may have frozen its own home already; its home is as fresh.
        runCatching { LaunchParameters.install(LaunchParameters.from(null, home, null, null)) }
    }

    @Test
    fun `first start backs up, upgrades to 38, builds the lot table and reports rising progress`() {
        // These services stay off so the start step runs without them.
        PreConfiguration.save { it.copy(sentryEnabled = false, twsAutoConnect = false, mcpAutostart = false) }
        val config = PreConfiguration.state.value
        val reported = mutableListOf<Pair<Double, AppInitStatus>>()

        AppInitializer { progress, status -> reported += progress to status }.runStep1UIless()

        val statuses = reported.map { it.second }
        // With sentryEnabled false the diagnostics status is never reported.
        assertTrue(AppInitStatus.InitDiagnostics !in statuses, "diagnostics are switched off")
        assertTrue(AppInitStatus.CreatingDatabaseBackup in statuses)
        assertTrue(AppInitStatus.InitDatabase in statuses)
        assertTrue(statuses.any { it is AppInitStatus.Database })
        val progress = reported.map { it.first }
        // never back (beyond the rounding of 0.4 + 1.0 * 0.2 against the lot step's 0.6)
        assertTrue(progress.zipWithNext().all { (a, b) -> b >= a - 1e-9 }, "progress never goes back: $progress")
        assertTrue(progress.first() >= 0.0 && progress.last() <= 0.7, "progress stays within 0..0.7: $progress")

        // Schema at the program's version and the lot table in place (empty on a fresh database).
        assertEquals(38, LotDatabaseManager.targetDatabaseVersion)
        // The version is read from the schema itself, apart from the manager's target.
        assertEquals(38, currentVersion())
        // The table exists and is queryable, and a fresh database holds no lots.
        assertEquals(0, QPnlLotDB().findCount())
        assertTrue(Files.isDirectory(config.databaseDir))

        // Second start: the database now exists, so its backup is a zip, and the upgrade is a no-op.
        LotDatabaseManager.disconnect()
        // The backup runs on the closed database, as on a real second start.
        val backup = BackupManager.createBackup(config.databaseDir, config.backupDir, config.backupMaxBackups)
        assertTrue(backup is BackupResult.Success, "backup: $backup")
        assertTrue(config.backupDir.listDirectoryEntries("*.zip").isNotEmpty())
        val upgradeSteps = mutableListOf<Double>()
        LotDatabaseManager.connect(true) { p, _ -> upgradeSteps += p }
        // An up-to-date schema still reports start, middle and end, and no migration step lies
        // between them.
        assertEquals(listOf(0.0, 0.5, 1.0), upgradeSteps)
        assertEquals(38, currentVersion())
    }

    /**
     * A separate Sql2o connection reads the version the way the migration code stores it.
     */
    private fun currentVersion(): Int =
        Sql2o(LotDatabaseManager.dataSource, MigrationQuirks).open().use { it.fetchCurrentDatabaseVersion() }
}
