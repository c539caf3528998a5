/*
 * Adds the strategy table through the upgrade builder: buildCommands queues one addTable command
 * whose block declares the five columns id, version, name, ident and archived.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade001 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("strategy") {
            column("id", Long::class, true)
            column("version", Long::class, true)
            column("name", String::class, true)
            column("ident", String::class)
            column("archived", Boolean::class, false)
        }
    }
}
