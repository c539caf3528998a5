/*
 * Links each "log_entry" row to a "user" through a new "user_id" column.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade030: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<Long>(
            tableName = "log_entry",
            columnName = "user_id",
        )

        // Maps log_entry.user_id to user.id; the index below serves lookups and joins by user.
        addForeignKey(
            tableName = "log_entry",
            referenceTable = "user",
            columns = mapOf("user_id" to "id"),
        )

        createIndex(
            tableName = "log_entry",
            columnNames = listOf("user_id"),
        )
    }
}
