package com.weldenor.trading.lot.business.db.migration

import kotlin.time.Instant

/**
 * Adds optional open_timestamp and close_timestamp Instant columns to trade; neither column is
 * filled or constrained.
 */
class Upgrade022 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("trade", "open_timestamp", Instant::class)
        addColumn("trade", "close_timestamp", Instant::class)
    }
}
