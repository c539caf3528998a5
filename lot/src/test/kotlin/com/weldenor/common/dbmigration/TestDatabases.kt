package com.weldenor.common.dbmigration

import com.weldenor.common.db.DatasourceManager
import com.weldenor.common.dbmigration.dialect.TypeRegistry
import com.weldenor.common.entity.UuidTypeMapping
import com.weldenor.common.entity.XBigNumTypeMapping
import com.weldenor.trading.lot.business.config.LaunchParameters
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.db.LotDatabaseManager
import io.ebean.DB
import java.nio.file.Files
import java.nio.file.Path
import javax.sql.DataSource

/**
 * One temporary app home for the test JVM: the upgrades read PreConfiguration (Upgrade033 deletes
 * its cache folder), which must not point at the user's real home or preferences.
 */
object TestDatabases {
    /**
     * Declared before init, so it is already set when the init block reads it.
     */
    val appHome: Path = Files.createTempDirectory("lot-test-home")

    init {
        // Points the JDK's user preferences at the temporary home instead of the user's own.
        System.setProperty("java.util.prefs.userRoot", appHome.resolve("prefs").toString())
        // Launch parameters must be installed before anything reads them.
        LaunchParameters.install(LaunchParameters(appHome = appHome))
    }

    const val UPGRADE_PACKAGE = "com.weldenor.trading.lot.business.db.upgrade."

    /** A fresh HSQLDB file database in its own temporary folder. */
    fun newFileDatabase(): DataSource {
        // Each database gets its own folder below appHome, so it is removed along with the test
        // home.
        val dir = Files.createTempDirectory(appHome, "db")
        // shutdown=true lets HSQLDB close the database when its last connection closes.
        return DatasourceManager("jdbc:hsqldb:${dir.resolve("lot").toUri()};shutdown=true", "lot", "lot")
            .createDataSource()
    }

    /**
     * Runs the program's own database start (upgrades, then Ebean) on a fresh HSQLDB file database in
     * [dbFolder] below [appHome] (installed before PreConfiguration is read); [config] adds settings.
     */
    fun connectLot(
        dbFolder: String = "db-${System.nanoTime()}",
        config: (PreConfiguration.ConfigState) -> PreConfiguration.ConfigState = { it },
    ) {
        // The database file is kept inside the temporary app home. [config] can still change other
        // settings.
        PreConfiguration.save { config(it.copy(databaseFile = appHome.resolve("$dbFolder/lot"))) }
        // The factory is replaced before connect, so connect builds its data source from the URL
        // just saved.
        LotDatabaseManager.dataSourceFactory = {
            LotDatabaseManager.createDataSource(PreConfiguration.createDatabaseUrl(false), "lot", "lot")
        }
        LotDatabaseManager.connect(true)
    }

    /** Stops the database [connectLot] started. */
    fun disconnectLot() {
        // Ebean is shut down before the manager disconnects, since Ebean still uses the data
        // source.
        DB.getDefault().shutdown(false, false)
        LotDatabaseManager.disconnect()
    }

    fun typeRegistry() = TypeRegistry().apply {
        register(XBigNumTypeMapping())
        register(UuidTypeMapping())
    }

    /**
     * Reads the first row of the version table only.
     */
    fun DataSource.dbVersion(): Int = connection.use { con ->
        con.createStatement().executeQuery("SELECT \"version\" FROM \"dbversion\"").use { rs ->
            rs.next()
            rs.getInt(1)
        }
    }
}
