/*
 * Lets a generic_container row point at a trade through a nullable trade_id foreign key. The index
 * on trade_id supports looking up the containers of one trade.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlin.uuid.Uuid

class Upgrade015 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("generic_container", "trade_id", Uuid::class)
        addForeignKey("generic_container", referencedTable = "trade", columns = mapOf("trade_id" to "uuid"))
        createIndex("generic_container", columns = listOf("trade_id"))
    }
}
