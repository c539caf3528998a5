package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

/**
 * Setzt alle bestehenden Strategy-Zeilen auf "archived = false", bevor Column "archived" NOT NULL
 * wird.
 */
class Upgrade037 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {

        // This must run before the NOT NULL constraint, because adding it would fail on any row
        // whose "archived" is NULL. Every row is overwritten, including rows already set to true.
        custom { con ->
            con.createQuery("UPDATE \"strategy\" SET \"archived\" = false").executeUpdate()
        }
        addNotNullConstraint("strategy", "archived")
    }

}
