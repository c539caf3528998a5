/*
 * Drops the account column from the TWS execution table, along with its data.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade024: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        dropColumn(TABLE_IB_TWS_EXECUTION, COLUMN_ACCOUNT)
    }

}
