package com.weldenor.common.db

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.io.Closeable
import javax.sql.DataSource

/** Utility class to pool database connections */
class DatasourceManager(
    val databaseUrl: String,
    val databaseUsername: String?,
    val databasePassword: String?
) {

    /**
     * Initialize the HikariCP DataSource.
     * @return The configured DataSource.
     */
    fun createDataSource(): DataSource {
        val hikariConfig = createHikariConfig()
        return HikariDataSource(hikariConfig)
    }

    /** Explicitly close the datasource */
    fun closeDataSource(dataSource: DataSource): Unit = run {
        if (dataSource is Closeable)
            dataSource.close()
    }

    /**
     * Create the HikariCP configuration.
     * @return The HikariCP configuration.
     */
    private fun createHikariConfig(): HikariConfig =
        HikariConfig().apply {
            jdbcUrl = databaseUrl
            username = databaseUsername
            password = databasePassword

            maximumPoolSize = 5 // Adjust as needed
            // Auto-commit is off, so every unit of work must commit explicitly or its changes are
            // lost.
            isAutoCommit = false
            // Repeatable read means rows read twice in one transaction give the same values.
            transactionIsolation = "TRANSACTION_REPEATABLE_READ"

            // Fails here on an inconsistent configuration rather than on first connection.
            validate()
        }
}
