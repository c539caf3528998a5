/*
 * Replaces the symbol_id reference in "account_execution" and "execution" with a plain text
 * "symbol" column.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade026: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<String>(
            tableName = "account_execution",
            columnName = "symbol",
        )

        addNotNullConstraint("account_execution", "symbol")

        // No step here copies the old symbol_id values into the new symbol columns.
        addColumn<String>(
            tableName = "execution",
            columnName = "symbol",
        )

        addNotNullConstraint("execution", "symbol")

        // For each table, the index and foreign key on symbol_id are dropped before the column
        // they depend on.
        dropIndex("account_execution", "idx_account_execution_symbol_id")
        dropForeignKey("account_execution", "fk_account_execution_symbol_id")
        dropColumn("account_execution", "symbol_id")

        dropIndex("execution", "idx_execution_symbol_id")
        dropForeignKey("execution", "fk_execution_symbol_id")
        dropColumn("execution", "symbol_id")
    }
}
