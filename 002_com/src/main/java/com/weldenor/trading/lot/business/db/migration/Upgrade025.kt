/*
 * Adds a text "caption" column to the "step" table, with no backfill or constraint.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade025: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<String>(
            tableName = "step",
            columnName = "caption",
        )
    }
}
