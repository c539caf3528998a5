package com.weldenor.trading.lot.business.db.migration

/**
 * Ties each step row to a trade through a required, indexed trade_id foreign key to trade's id.
 */
class Upgrade019 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("step", "trade_id", Long::class)
        addNotNullConstraint("step", "trade_id")
        addForeignKey("step", referencedTable = "trade", columns = mapOf("trade_id" to "id"))
        createIndex("step", columns = listOf("trade_id"))
    }
}
