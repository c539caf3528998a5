/*
 * Negates every non-null execution commission, so 1.25 becomes -1.25; running it twice would
 * restore the original sign.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade017 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {

        // flip the sign of all stored execution commissions
        custom { con ->
            con.createQuery("UPDATE \"execution\" SET \"commission\" = -\"commission\" WHERE \"commission\" IS NOT NULL").executeUpdate()
        }
    }
}
