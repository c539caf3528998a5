/*
 * Replaces the symbol_id reference in "symbol_list_item" with a nullable text "symbol" column.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade047: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        // Index and foreign key go first because both depend on the column dropped below.
        dropIndex(
            tableName = "symbol_list_item",
            indexName = "idx_symbol_list_item_symbol_id",
        )
        dropForeignKey(
            tableName = "symbol_list_item",
            foreignKeyName = "fk_symbol_list_item_symbol_id",
        )
        dropColumn(
            tableName = "symbol_list_item",
            columnName = "symbol_id",
        )
        // Nullable because no step fills the new column for existing rows.
        addColumn<String>(
            tableName = "symbol_list_item",
            columnName = "symbol",
            nullable = true,
        )
    }
}
