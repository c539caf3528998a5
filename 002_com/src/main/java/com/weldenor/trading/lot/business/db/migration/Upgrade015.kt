/*
 * Removes the trade_id column from account_execution, discarding its stored values.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade015 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        dropColumn("account_execution", "trade_id")
    }
}
