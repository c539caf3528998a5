/*
 * Gives every trade without an ident a random 32-character string, one UPDATE per row matched by
 * uuid, and then makes trade.ident mandatory.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.common.randomStringByKotlinRandom

class Upgrade016 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {

        // get all uuids (pks) of rows with ident null
        // and fill it with a random string

        custom { con ->
            val result = con.createQuery("SELECT \"uuid\" FROM \"trade\" WHERE \"ident\" IS NULL").executeAndFetchTable()
            result.rows().forEach { row ->
                val uuid = row.getObject("uuid")
                // A new string is generated for each row, so the rows that had no ident do not
                // share one value.
                val ident = randomStringByKotlinRandom(32)
                con.createQuery("UPDATE \"trade\" SET \"ident\" = :ident WHERE \"uuid\" = :uuid")
                    .addParameter("uuid", uuid)
                    .addParameter("ident", ident)
                    .executeUpdate()
            }
        }

        // not null

        addNotNullConstraint("trade", "ident")
    }
}
