/*
 * Sets up the application's single database connection in three steps: a data source from a
 * supplied factory, an optional schema upgrade on it, and an Ebean server built for it. connect
 * runs these steps in order and reports progress along the way. The created data source is kept in
 * shared state so that disconnect can close it later.
 */
package com.weldenor.trading.lot.business.db

import com.weldenor.trading.lot.business.db.migration.DatabaseUpgradeManager
import com.weldenor.trading.lot.business.entity.util.InstantScalarTypeConverter
import com.weldenor.trading.lot.business.entity.util.LocalDateScalarTypeConverter
import com.weldenor.trading.lot.business.entity.util.XBigNumScalarTypeConverter
import io.ebean.Database
import io.ebean.DatabaseFactory
import io.ebean.config.DatabaseConfig
import io.ebean.config.dbplatform.DatabasePlatform
import io.ebean.platform.hsqldb.HsqldbPlatform
import io.ebean.platform.postgres.PostgresPlatform
import java.io.Closeable
import java.io.IOException
import javax.sql.DataSource

object DatabaseManager {

    /**
     * Must be assigned before connect is called, because reading it while uninitialised throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataSourceFactory: () -> DataSource

    /**
     * Stays null until connect assigns it, so disconnect has nothing to close before then.
     */
    var dataSource: (DataSource)? = null

    @Throws(IOException::class)
    fun disconnect() {
        // A null or non-Closeable data source is skipped silently, so calling this before connect
        // does nothing.
        dataSource.let { if (it is Closeable) (it as Closeable).close() }
    }

    fun connect(
        upgradeDatabase: Boolean = true,
        progressCallback: ((progress: Double, message: String?) -> Unit)? = null
    ) {

        // Progress goes 0.2, 0.4, 0.6 and never reports 1.0. The 0.4 message is sent even when the
        // upgrade is skipped.
        progressCallback?.invoke(0.2, "Suche Datenbank…")
        val dataSource = dataSourceFactory.invoke().also { dataSource = it }

        progressCallback?.invoke(0.4, "Datenbank aktualisieren…")
        // The upgrade runs before Ebean is initialised, so Ebean starts against the upgraded
        // schema.
        if (upgradeDatabase) {
            DatabaseUpgradeManager.updateDatabase(dataSource)
        }

        progressCallback?.invoke(0.6, "Lade Anwendung…")
        // The returned Database is not kept here. It stays reachable because the config marks it
        // as the default server.
        initializeEbean(dataSource)

    }

    fun createDataSource(
        databaseUrl: String, databaseUsername: String, databasePassword: String
    ): DataSource {
        return DatasourceManager(databaseUrl, databaseUsername, databasePassword).createDataSource()
    }

    fun initializeEbean(dataSource: DataSource): Database {
        val config = DatabaseConfig()
        config.name = "om"
        config.isDefaultServer = true
        config.isAllQuotedIdentifiers = true

        config.setDataSource(dataSource)

        // Any product other than PostgreSQL or HSQLDB fails here with NotImplementedError, before
        // the Ebean server is created.
        val type = getDatabaseType(dataSource)
        val dbPlatform: DatabasePlatform = when(type){
            DatabaseType.POSTGRES -> PostgresPlatform()
            DatabaseType.HSQLDB -> HsqldbPlatform()
        }

        config.databasePlatform = dbPlatform

        config.loadFromProperties()

        // add converter to database config
        config.addClass(XBigNumScalarTypeConverter::class.java)
        config.addClass(InstantScalarTypeConverter::class.java)
        config.addClass(LocalDateScalarTypeConverter::class.java)

        return DatabaseFactory.create(config)
    }

    private fun getDatabaseType(dataSource: DataSource): DatabaseType {
        // Borrows one connection only to read the product name. use closes it afterwards, which
        // hands it back when the data source is a pool.
        val databaseProductName = dataSource.connection.use { it.metaData.databaseProductName }
        return when(databaseProductName){
            "PostgreSQL" -> return DatabaseType.POSTGRES
            "HSQL Database Engine" -> return DatabaseType.HSQLDB
            else -> TODO("Unknown database platform: $databaseProductName")
        }
    }

    enum class DatabaseType{
        POSTGRES,HSQLDB
    }

}
