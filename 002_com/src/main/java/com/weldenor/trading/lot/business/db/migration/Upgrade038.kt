/*
 * Adds a numeric "execution_order" column to "account_execution" and "execution", with no backfill
 * or constraint.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade038: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<Long>(
            tableName = "account_execution",
            columnName = "execution_order",
        )
        addColumn<Long>(
            tableName = "execution",
            columnName = "execution_order",
        )
    }
}
