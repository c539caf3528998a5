package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlin.time.Instant

/**
 * Neue Columns:
 * - Column "ib_flex_execution"->"order_ref": String, max. 64 Zeichen
 * - Column "order"->"created" für strukturierten Instant
 * - Column "order"->"missing_since" für strukturierten Instant
 */
class Upgrade038: AbstractDatabaseUpgrade() {

    override fun buildCommands() {

        // Both "order" columns are added nullable, so existing orders keep NULL without needing a
        // backfill.
        addColumn("order", "created", Instant::class)
        addColumn("order", "missing_since", Instant::class)
        // The column is limited to 64 characters, so longer order references cannot be stored.
        addColumn("ib_flex_execution", "order_ref", Datatype(String::class, 64))
    }
}
