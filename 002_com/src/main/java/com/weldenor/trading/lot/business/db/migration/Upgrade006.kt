/*
 * Gives symbol a nullable primary_exchange_id reference to the exchange table, and indexes that
 * column.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade006 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("symbol", "primary_exchange_id", Long::class)
        addForeignKey("symbol", referencedTable = "exchange", columns = mapOf("primary_exchange_id" to "id"))
        createIndex("symbol", columns = listOf("primary_exchange_id"))
    }
}
