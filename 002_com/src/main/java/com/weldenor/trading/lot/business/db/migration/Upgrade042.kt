/*
 * Renames the "trade_part" table to "part"; any query naming the old table stops working.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade042: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        renameTable(
            oldTableName = "trade_part",
            newTableName = "part",
        )
    }
}
