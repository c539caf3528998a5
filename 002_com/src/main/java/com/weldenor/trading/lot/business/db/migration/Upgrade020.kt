package com.weldenor.trading.lot.business.db.migration

/**
 * Adds a required text price column to execution.
 */
class Upgrade020 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("execution", "price", String::class)
        // Existing rows get the string '0', so the not-null constraint can be applied.
        custom { connection ->
            connection.createQuery("UPDATE \"execution\" SET \"price\" = '0'")
                .executeUpdate()
        }
        addNotNullConstraint("execution", "price")
    }
}
