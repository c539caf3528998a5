package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade010 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {

        // drop executions without a trade before making trade_id mandatory
        custom { con ->
            con.createQuery("DELETE FROM \"execution\" WHERE \"trade_id\" IS NULL").executeUpdate()
        }

        addNotNullConstraint("execution", "trade_id")

    }
}
