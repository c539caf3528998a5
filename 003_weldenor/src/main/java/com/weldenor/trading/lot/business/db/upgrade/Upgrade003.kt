/*
 * Adds the boolean abgleich column to execution, backfills rows where it is NULL with false, and
 * only then adds NOT NULL, which would fail while any row still held NULL.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import org.sql2o.Connection

class Upgrade003 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("execution", "abgleich", Boolean::class, false)
        custom { con: Connection ->
            con.createQuery("UPDATE \"execution\" SET \"abgleich\" = false WHERE \"abgleich\" IS NULL").executeUpdate()
        }
        addNotNullConstraint("execution", "abgleich")
    }
}
