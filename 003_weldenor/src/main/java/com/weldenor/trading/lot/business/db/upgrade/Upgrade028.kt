/*
 * Drops the owner check that Upgrade021 put on generic containers, so a container with neither a
 * trade id nor a strategy id is accepted again.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade028: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        custom {con ->
            con.createQuery("""
                ALTER TABLE "$TABLE_GenericContainer" DROP CONSTRAINT "chk_generic_container_owner"
            """.trimIndent())
                .executeUpdate()
        }
    }

}
