/*
 * Converts ib_tws_execution.time from a text column to an instant column. It adds a nullable
 * time2, fills it row by row from the parsed text, drops the old column, renames time2 to time and
 * makes it mandatory.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import kotlin.time.Instant
import kotlin.time.toJavaInstant

class Upgrade013 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        // create time2

        addColumn("ib_tws_execution", "time2", Instant::class)

        // compute time2

        custom { con ->

            val result = con.createQuery("SELECT \"uuid\", \"time\" FROM \"ib_tws_execution\" WHERE \"time\" IS NOT NULL").executeAndFetchTable()
            result.rows().forEach { row ->
                val uuid = row.getObject("uuid")
                // Rows with no time string are skipped, leaving time2 null, and the final not-null
                // constraint then needs no such row to remain.
                val timeStr = row.getString("time") ?: return@forEach

                val timeInstant = timeStr.fromTwsToInstant()

                // Each row gets its own UPDATE, matched by its uuid primary key, with the instant
                // passed as java.time.Instant.
                con.createQuery("UPDATE \"ib_tws_execution\" " +
                        "SET \"time2\" = :time2 " +
                        "WHERE \"uuid\" = :uuid")
                    .addParameter("uuid", uuid)
                    .addParameter("time2", timeInstant.toJavaInstant())
                    .executeUpdate()
            }
        }

        // drop time & rename time2

        dropColumn("ib_tws_execution", "time")
        renameColumn("ib_tws_execution", "time2", "time")

        // not null

        addNotNullConstraint("ib_tws_execution", "time")
    }
}
