/*
 * Renames account_execution.trade_timestamp to execution_timestamp, keeping the stored values.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade016 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        renameColumn("account_execution", "trade_timestamp", "execution_timestamp")
    }
}
