/*
 * Renames three "execution" columns under a settlement_ prefix: price, net and settlement.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade046: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        renameColumn(
            tableName = "execution",
            oldColumnName = "price",
            newColumnName = "settlement_price",
        )
        renameColumn(
            tableName = "execution",
            oldColumnName = "net",
            newColumnName = "settlement_net",
        )
        // Only the execution table changes; account_execution keeps its column named "settlement".
        renameColumn(
            tableName = "execution",
            oldColumnName = "settlement",
            newColumnName = "settlement_offset",
        )
    }
}
