/*
 * Deletes every conversion rate row with an unfiltered DELETE; the table and its unique key stay
 * in place.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

/**
 * Konvertierungskurse löschen.
 */
class Upgrade023: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        custom {con ->
            con.createQuery("""DELETE FROM "$TABLE_CONVERSION_RATE"""").executeUpdate()
        }
    }

}
