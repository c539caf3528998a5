/*
 * Adds a nullable description text column to the strategy table.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade011 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("strategy", "description", String::class)
    }
}
