/*
 * Builds a HikariCP connection pool from a JDBC URL and credentials. createDataSource gets its
 * settings from createHikariConfig, which checks them before the pool is created. closeDataSource
 * closes any data source that is Closeable and ignores others.
 */
package com.weldenor.trading.lot.business.db

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.io.Closeable
import javax.sql.DataSource

class DatasourceManager(
    val databaseUrl: String, val databaseUsername: String?,
    val databasePassword: String?
) {

    fun createDataSource(): DataSource {
        val hikariConfig = createHikariConfig()
        return HikariDataSource(hikariConfig)
    }

    fun closeDataSource(dataSource: DataSource) {
        dataSource.let { if (it is Closeable) (it as Closeable).close() }
    }

    private fun createHikariConfig(): HikariConfig {
        val hikariConfig = HikariConfig()
        hikariConfig.jdbcUrl = databaseUrl
        hikariConfig.username = databaseUsername
        hikariConfig.password = databasePassword
        // Allows at most five pooled connections. Auto-commit is off, so work persists only when a
        // transaction is committed, and isolation is repeatable read.
        hikariConfig.maximumPoolSize = 5
        hikariConfig.isAutoCommit = false
        hikariConfig.transactionIsolation = "TRANSACTION_REPEATABLE_READ"
        // Rejects invalid settings by throwing before any pool is created.
        hikariConfig.validate()
        return hikariConfig
    }
}
