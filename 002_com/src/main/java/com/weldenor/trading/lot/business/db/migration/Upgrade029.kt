/*
 * Creates the "log_entry" table with an id, a version column, and level, timestamp, message and
 * stack_trace fields.
 */
package com.weldenor.trading.lot.business.db.migration

import kotlin.time.Instant

class Upgrade029: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addTable(
            tableName = "log_entry",
        ) {
            primaryKeyColumn()
            versionColumn()
            column<String>(
                name = "level",
                nullable = true,
            )
            column<Instant>(
                name = "timestamp",
                nullable = true,
            )
            column<String>(
                name = "message",
                nullable = true,
            )
            // Unlike the other three fields, this call passes no nullable argument, so it takes
            // whatever default column() uses.
            column<String>(
                name = "stack_trace",
            )
        }
    }
}
