/*
 * Adds two composite indexes on "generic_value", both led by container_id, for lookups by
 * container plus int_value or string_value.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade035: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        createIndex(
            tableName = "generic_value",
            columnNames = listOf("container_id", "int_value"),
        )

        createIndex(
            tableName = "generic_value",
            columnNames = listOf("container_id", "string_value"),
        )
    }
}
