/*
 * Changes ib_tws_execution.order_ref to a string type of length 32.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade009 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {

        modifyColumnType("ib_tws_execution", "order_ref", Datatype(String::class, 32))

    }
}
