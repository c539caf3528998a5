package com.weldenor.trading.lot.business.db.migration

/**
 * Adds a required broker column to account.
 */
class Upgrade021 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("account", "broker", String::class)
        // Every existing account is set to 'ib' first, so the constraint finds no nulls.
        custom { connection ->
            connection.createQuery("UPDATE \"account\" SET \"broker\" = 'ib'")
                .executeUpdate()
        }
        addNotNullConstraint("account", "broker")
    }
}
