/*
 * Creates the "trade_part" table, each row optionally tied to a trade, and lets executions point
 * at a part through a new, indexed part_id foreign key.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade036: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addTable(
            tableName = "trade_part",
        ) {
            primaryKeyColumn()
            versionColumn()
            column<String>(
                name = "caption",
                nullable = true,
            )
            column<Long>(
                name = "trade_id",
                nullable = true,
            )
            // Declared inside the table block, so the key from trade_id to trade.id is created
            // together with the table.
            foreignKey(
                referenceTable = "trade",
                columns = mapOf("trade_id" to "id"),
            )
        }

        addColumn<Long>(
            tableName = "execution",
            columnName = "part_id",
        )

        // Maps execution.part_id to trade_part.id; the index below serves joins from a part to its
        // executions.
        addForeignKey(
            tableName = "execution",
            referenceTable = "trade_part",
            columns = mapOf("part_id" to "id"),
        )

        createIndex(
            tableName = "execution",
            columnNames = listOf("part_id"),
        )

        // Unrelated to parts: indexes cron_job.user_id.
        createIndex(
            tableName = "cron_job",
            columnNames = listOf("user_id"),
        )
    }
}
