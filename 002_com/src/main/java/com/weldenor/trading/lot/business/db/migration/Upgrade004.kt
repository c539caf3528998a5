/*
 * Extends the symbol table with three date columns: last_trading_day as an Instant, and
 * expiration_date and contract_month as LocalDate values.
 */
package com.weldenor.trading.lot.business.db.migration

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

internal class Upgrade004 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn("symbol", "last_trading_day", Instant::class)
        addColumn("symbol", "expiration_date", LocalDate::class)
        addColumn("symbol", "contract_month", LocalDate::class)
    }
}
