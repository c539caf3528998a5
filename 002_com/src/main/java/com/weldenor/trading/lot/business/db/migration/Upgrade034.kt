/*
 * Adds a text "settlement" column to both "account_execution" and "execution", with no backfill or
 * not-null constraint.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade034: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<String>(
            tableName = "account_execution",
            columnName = "settlement",
        )

        addColumn<String>(
            tableName = "execution",
            columnName = "settlement",
        )
    }
}
