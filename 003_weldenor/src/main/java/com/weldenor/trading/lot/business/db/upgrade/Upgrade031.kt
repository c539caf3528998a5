/*
 * Renames the 'earnings' strategy to 'pre_earnings' and then puts 'Pre ' in front of the generated
 * names of its trades.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade031 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        // This is skipped when a 'pre_earnings' strategy already exists, so the ident never
        // appears twice.
        custom { con ->
            con.createQuery(
                """
                UPDATE "strategy" SET "ident" = 'pre_earnings', "name" = 'Pre Earnings'
                WHERE "ident" = 'earnings'
                AND NOT EXISTS (SELECT 1 FROM "strategy" WHERE "ident" = 'pre_earnings')
                """.trimIndent()
            ).executeUpdate()
        }
        // This relies on the rename above. 'Earnings AAPL' becomes 'Pre Earnings AAPL', and a
        // second run leaves it alone because it no longer starts with 'Earnings '.
        custom { con ->
            con.createQuery(
                // systemseitig festgelegter Namen 'Earnings SYMBOL' -> 'Pre Earnings SYMBOL'
                """
                UPDATE "trade" SET "name" = 'Pre ' || "name"
                WHERE "name" LIKE 'Earnings %'
                AND "strategy_id" IN (SELECT "uuid" FROM "strategy" WHERE "ident" = 'pre_earnings')
                """.trimIndent()
            ).executeUpdate()
        }
    }
}
