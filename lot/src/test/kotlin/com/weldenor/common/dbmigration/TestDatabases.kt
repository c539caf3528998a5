package com.weldenor.common.dbmigration

import com.weldenor.common.db.DatasourceManager
import com.weldenor.common.dbmigration.dialect.TypeRegistry
import com.weldenor.common.entity.UuidTypeMapping
import com.weldenor.common.entity.XBigNumTypeMapping
import com.weldenor.trading.lot.business.config.LaunchParameters
import java.nio.file.Files
import java.nio.file.Path
import javax.sql.DataSource

/**
 * One temporary app home for the test JVM: the upgrades read PreConfiguration (Upgrade033 deletes
 * its cache folder), which must not point at the user's real home or preferences.
 */
object TestDatabases {
    val appHome: Path = Files.createTempDirectory("lot-test-home")

    init {
        System.setProperty("java.util.prefs.userRoot", appHome.resolve("prefs").toString())
        LaunchParameters.install(LaunchParameters(appHome = appHome))
    }

    const val UPGRADE_PACKAGE = "com.weldenor.trading.lot.business.db.upgrade."

    /** A fresh HSQLDB file database in its own temporary folder. */
    fun newFileDatabase(): DataSource {
        val dir = Files.createTempDirectory(appHome, "db")
        return DatasourceManager("jdbc:hsqldb:${dir.resolve("lot").toUri()};shutdown=true", "lot", "lot")
            .createDataSource()
    }

    fun typeRegistry() = TypeRegistry().apply {
        register(XBigNumTypeMapping())
        register(UuidTypeMapping())
    }

    fun DataSource.dbVersion(): Int = connection.use { con ->
        con.createStatement().executeQuery("SELECT \"version\" FROM \"dbversion\"").use { rs ->
            rs.next()
            rs.getInt(1)
        }
    }
}
