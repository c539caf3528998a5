/*
 * Drops the not-null rule on execution.execution_timestamp, so executions may be stored without
 * one.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade041: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        removeNotNullConstraint(
            tableName = "execution",
            columnName = "execution_timestamp",
        )
    }
}
