/*
 * Adds a "timestamp" column to the "step" table, gives every existing row the current time, then
 * makes the column required.
 */
package com.weldenor.trading.lot.business.db.migration

import kotlin.time.Instant

class Upgrade024: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<Instant>(
            tableName = "step",
            columnName = "timestamp",
        )

        custom {
            it.createQuery("""UPDATE "step" SET "timestamp" = now()""")
                .executeUpdate()
        }

        // Runs after the backfill, since any row still holding null would make this constraint
        // fail.
        addNotNullConstraint("step", "timestamp")
    }
}
