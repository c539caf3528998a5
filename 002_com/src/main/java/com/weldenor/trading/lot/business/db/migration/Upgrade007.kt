package com.weldenor.trading.lot.business.db.migration

/**
 * Adds an ident text column to strategy, plus a nullable, indexed strategy_id reference from
 * generic_container to strategy.
 */
class Upgrade007 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("strategy", "ident", String::class)
        addColumn("generic_container", "strategy_id", Long::class)
        addForeignKey("generic_container", referencedTable = "strategy", columns = mapOf("strategy_id" to "id"))
        createIndex("generic_container", columns = listOf("strategy_id"))
    }
}
