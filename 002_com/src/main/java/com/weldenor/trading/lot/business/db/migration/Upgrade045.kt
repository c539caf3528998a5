/*
 * Drops the not-null rule on execution.multiplier; account_execution.multiplier stays required.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade045: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        removeNotNullConstraint(
            tableName = "execution",
            columnName = "multiplier",
        )
    }
}
