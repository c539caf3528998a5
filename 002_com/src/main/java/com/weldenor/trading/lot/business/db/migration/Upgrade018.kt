package com.weldenor.trading.lot.business.db.migration

import kotlin.time.Instant

/**
 * Adds a required creation_timestamp column to trade, declared with the Instant type.
 */
class Upgrade018 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("trade", "creation_timestamp", Instant::class)
        addNotNullConstraint("trade", "creation_timestamp")
    }
}
