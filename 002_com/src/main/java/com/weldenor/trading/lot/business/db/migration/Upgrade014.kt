/*
 * Adds currency columns to account_execution, makes commission optional, and renames
 * symbol.last_trading_day to last_trading_timestamp.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade014 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("account_execution", "currency", String::class)
        addNotNullConstraint("account_execution", "currency")
        // Unlike currency, commission_currency stays nullable.
        addColumn("account_execution", "commission_currency", String::class)
        removeNotNullConstraint("account_execution", "commission")
        renameColumn("symbol", "last_trading_day", "last_trading_timestamp")
    }
}
