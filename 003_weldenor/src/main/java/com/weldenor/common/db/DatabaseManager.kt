/*
 * Connects the application to PostgreSQL or HSQLDB and starts Ebean on that connection. A subclass
 * supplies the upgrade package and target version. It must assign dataSourceFactory before connect
 * runs. connect builds the data source and keeps it in dataSource. If asked, it then runs the
 * schema upgrade with the XBigNum and Uuid column mappings. Last, it builds the default Ebean
 * database on the same source, and disconnect closes that source afterwards.
 */
package com.weldenor.common.db

import com.weldenor.common.db.DatabaseManager.DatabaseType.HSQLDB
import com.weldenor.common.db.DatabaseManager.DatabaseType.POSTGRES
import com.weldenor.common.db.DbConnectStep.INITIALIZING
import com.weldenor.common.db.DbConnectStep.LOCATING
import com.weldenor.common.db.DbConnectStep.UPGRADING
import com.weldenor.common.dbmigration.DatabaseUpgradeManager
import com.weldenor.common.dbmigration.dialect.TypeRegistry
import com.weldenor.common.entity.LocalDateScalarTypeConverter
import com.weldenor.common.entity.InstantScalarTypeConverter
import com.weldenor.common.entity.LocalTimeScalarTypeConverter
import com.weldenor.common.entity.UuidConverter
import com.weldenor.common.entity.UuidTypeMapping
import com.weldenor.common.entity.XBigNumScalarTypeConverter
import com.weldenor.common.entity.XBigNumTypeMapping
import io.ebean.Database
import io.ebean.config.dbplatform.DatabasePlatform
import io.ebean.platform.hsqldb.HsqldbPlatform
import io.ebean.platform.postgres.PostgresPlatform
import java.io.Closeable
import javax.sql.DataSource

abstract class DatabaseManager(
    val upgradeBasePackage: String,
    val targetDatabaseVersion: Int
) {
    /** Creates the data source used by [connect]; must be set before connecting. */
    lateinit var dataSourceFactory: () -> DataSource
    /**
     * Holds the source made by the last connect call so disconnect can close it; it is null before
     * any connect.
     */
    var dataSource: DataSource? = null

    fun connect(
        upgradeDatabase: Boolean = true,
        progressCallback: ((Double, DbConnectStep) -> Unit)? = null
    ) {
        // Progress is reported at 0.0, 0.5 and 1.0 before each phase starts, so 1.0 arrives before
        // Ebean is built, not after it.
        progressCallback?.invoke(0.0, LOCATING)
        val dataSource = dataSourceFactory()
        this.dataSource = dataSource

        progressCallback?.invoke(0.5, UPGRADING)
        // When false, the schema is used as found, and nothing is checked against
        // targetDatabaseVersion.
        if (upgradeDatabase) {
            val typeRegistry = TypeRegistry()
            typeRegistry.register(XBigNumTypeMapping())
            typeRegistry.register(UuidTypeMapping())
            val manager = DatabaseUpgradeManager(
                upgradeBasePackage,
                targetDatabaseVersion,
                typeRegistry
            )
            manager.updateDatabase(dataSource)
        }
        progressCallback?.invoke(1.0, INITIALIZING)
        // Ebean comes last so it works on the upgraded schema. Its returned Database is not kept,
        // but defaultDatabase(true) makes it reachable through DB.
        initializeEbean(dataSource)
    }

    fun disconnect() {
        val ds = dataSource
        // Only closable sources, such as the Hikari pool from createDataSource, are closed; other
        // sources are left to their owner.
        if (ds is Closeable) ds.close()
    }

    /** Utility function to easily create a hikari data source if needed */
    fun createDataSource(
        databaseUrl: String,
        databaseUsername: String,
        databasePassword: String
    ): DataSource {
        val datasourceManager = DatasourceManager(databaseUrl, databaseUsername, databasePassword)
        return datasourceManager.createDataSource()
    }

    fun initializeEbean(dataSource: DataSource): Database {
        val builder = Database.builder()
            .name("om")
            .defaultDatabase(true)
            .allQuotedIdentifiers(true)
            .dataSource(dataSource)

        // The platform is chosen from the JDBC product name before loadFromProperties runs. The
        // five converter classes then map Kotlin value types onto JDBC types.
        val databasePlatform: DatabasePlatform = when (getDatabaseType(dataSource)) {
            POSTGRES -> PostgresPlatform()
            HSQLDB -> HsqldbPlatform()
        }
        return builder.databasePlatform(databasePlatform)
            .loadFromProperties()
            .addClass(XBigNumScalarTypeConverter::class.java)
            .addClass(InstantScalarTypeConverter::class.java)
            .addClass(LocalDateScalarTypeConverter::class.java)
            .addClass(LocalTimeScalarTypeConverter::class.java)
            .addClass(UuidConverter::class.java)
            .build()
    }

    enum class DatabaseType {
        POSTGRES,
        HSQLDB
    }

    private fun getDatabaseType(dataSource: DataSource): DatabaseType {
        // Opens one connection just to read its metadata; use closes it even if reading fails.
        val databaseProductName = dataSource.connection.use { it.metaData.databaseProductName }
        return when (databaseProductName) {
            "PostgreSQL" -> POSTGRES
            "HSQL Database Engine" -> HSQLDB
            else -> TODO("Unknown database platform: $databaseProductName")
        }
    }
}
