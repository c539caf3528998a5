/*
 * Renames account_trade to account_execution. It also renames that table's primary key, foreign
 * keys and indexes, and the referencing column in execution, so every name follows the new table
 * name.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade012 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        // Runs first, because every later call refers to the table by its new name.
        renameTable("account_trade", "account_execution")
        renamePrimaryKey("account_execution", "pk_account_execution")
        renameForeignKey("account_execution", "fk_account_trade_symbol_id", "fk_account_execution_symbol_id")
        renameIndex("account_execution", "idx_account_trade_symbol_id", "idx_account_execution_symbol_id")
        renameForeignKey("account_execution", "fk_account_trade_account_id", "fk_account_execution_account_id")
        renameIndex("account_execution", "idx_account_trade_account_id", "idx_account_execution_account_id")
        // execution still points at the same rows; only the column name and its foreign-key and
        // index names change.
        renameColumn("execution", "account_trade_id", "account_execution_id")
        renameForeignKey("execution", "fk_execution_account_trade_id", "fk_execution_account_execution_id")
        renameIndex("execution", "idx_execution_account_trade_id", "idx_execution_account_execution_id")
    }
}
