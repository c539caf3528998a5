/*
 * Adds a string column named exchange to the symbol table.
 */
package com.weldenor.trading.lot.business.db.migration

internal class Upgrade003 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn("symbol", "exchange", String::class)
    }
}
