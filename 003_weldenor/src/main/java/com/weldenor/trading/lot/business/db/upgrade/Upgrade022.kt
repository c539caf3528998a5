/*
 * Adds an account column to orders, limited to 64 characters; existing orders start with null.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade022 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn(TABLE_ORDER, COLUMN_ORDER_ACCOUNT, Datatype(String::class, 64))
    }

}
