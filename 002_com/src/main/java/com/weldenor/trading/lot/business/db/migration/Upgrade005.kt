/*
 * Adds an exchange table and an exchange_symbol link table joining exchange to symbol. It then
 * gives generic_container nullable references to both tables and indexes every new foreign-key
 * column.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade005 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        // Declared first because exchange_symbol and generic_container both add foreign keys
        // pointing at it.
        addTable("exchange") {
            primaryKeyColumn()
            versionColumn()
        }
        // Both reference columns are declared without notNull, so a link row may leave either side
        // empty.
        addTable("exchange_symbol") {
            primaryKeyColumn()
            versionColumn()
            column("exchange_id", Long::class)
            column("symbol_id", Long::class)
            foreignKey(referencedTable = "exchange", columns = mapOf("exchange_id" to "id"))
            foreignKey(referencedTable = "symbol",   columns = mapOf("symbol_id"   to "id"))
        }
        addColumn("generic_container", "exchange_id",        Long::class)
        addColumn("generic_container", "exchange_symbol_id", Long::class)
        addForeignKey("generic_container", referencedTable = "exchange",        columns = mapOf("exchange_id"        to "id"))
        addForeignKey("generic_container", referencedTable = "exchange_symbol", columns = mapOf("exchange_symbol_id" to "id"))
        // One single-column index is created for each foreign-key column added above.
        createIndex("exchange_symbol", columns = listOf("exchange_id"))
        createIndex("exchange_symbol", columns = listOf("symbol_id"))
        createIndex("generic_container", columns = listOf("exchange_id"))
        createIndex("generic_container", columns = listOf("exchange_symbol_id"))
    }
}
