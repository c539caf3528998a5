/*
 * Makes execution.multiplier mandatory, so every existing execution row must already hold a value.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade012 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addNotNullConstraint("execution", "multiplier")
    }
}
