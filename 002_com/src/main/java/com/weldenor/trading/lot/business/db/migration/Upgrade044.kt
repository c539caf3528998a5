/*
 * Makes price, commission and net optional on "execution", so an execution row may be stored
 * without any of these amounts.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade044: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        removeNotNullConstraint(
            tableName = "execution",
            columnName = "price",
        )
        // Only the constraint is removed; values already stored, such as backfilled zeros, stay as
        // they are.
        removeNotNullConstraint(
            tableName = "execution",
            columnName = "commission",
        )
        removeNotNullConstraint(
            tableName = "execution",
            columnName = "net",
        )
    }
}
