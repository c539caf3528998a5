/*
 * Adds the execution table, keyed by id, with a symbol and an Instant timestamp. Price, commission
 * and size are declared as String columns, so these amounts are stored as text rather than as
 * numeric SQL types.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlin.time.Instant

class Upgrade002 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("execution") {
            column("id", Long::class, true)
            column("version", Long::class, true)
            column("symbol", String::class, true)
            column("timestamp", Instant::class, true)
            column("ident", String::class)
            column("price", String::class)
            column("commission", String::class)
            column("size", String::class, true)
        }
    }
}
