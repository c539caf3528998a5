package com.weldenor.trading.lot.business.db.migration

import kotlin.time.Instant

/**
 * Adds a required execution_timestamp column to execution.
 */
class Upgrade023 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("execution", "execution_timestamp", Instant::class)
        // Rows updated by this statement get the database's now() value, so the following not-null
        // constraint finds no nulls.
        custom { connection ->
            connection.createQuery("UPDATE \"execution\" SET \"execution_timestamp\" = now()")
                .executeUpdate()
        }
        addNotNullConstraint("execution", "execution_timestamp")
    }
}
