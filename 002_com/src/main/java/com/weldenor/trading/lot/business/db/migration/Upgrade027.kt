/*
 * Adds a text "caption" column to the "trade" table, with no backfill or constraint.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade027: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<String>(
            tableName = "trade",
            columnName = "caption"
        )
    }
}
