/*
 * Recomputes the "assigned" flag of Flex and TWS execution rows from their links in
 * "execution_association". It runs one update per table, each using that table's own foreign-key
 * column.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade030 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        custom { con ->
            // assigned für FLEX und TWS Ausführungen neu berechnen:
            // true genau dann, wenn es Verknüpfungen gibt und alle als vollständige Paare.
            for ((table, fkColumn) in listOf(
                "ib_flex_execution" to "ib_flex_execution_id",
                "ib_tws_execution" to "ib_tws_execution_id",
            )) {
                // For example, an execution with two associations, one lacking an "execution_id",
                // gets false. An execution with no associations also gets false.
                con.createQuery(
                    """UPDATE "$table" SET "assigned" = CASE WHEN
                        EXISTS (SELECT 1 FROM "execution_association" a
                                WHERE a."$fkColumn" = "$table"."uuid")
                        AND NOT EXISTS (SELECT 1 FROM "execution_association" a
                                WHERE a."$fkColumn" = "$table"."uuid" AND a."execution_id" IS NULL)
                        THEN true ELSE false END"""
                ).executeUpdate()
            }
        }
    }
}
