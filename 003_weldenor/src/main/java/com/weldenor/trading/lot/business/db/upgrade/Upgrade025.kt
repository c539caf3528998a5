/*
 * Renames the strategy ident 'vanna' to 'MMS', then renames that strategy's trades called 'Vanna'.
 * The trade update runs even when the strategy rename was skipped, and it matches any strategy
 * that holds the 'MMS' ident.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade025: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        // The NOT EXISTS guard skips the rename if an 'MMS' strategy already exists, so two
        // strategies never share that ident; in that case the 'vanna' row stays unchanged.
        custom {con ->
            con.createQuery("""
                UPDATE "$TABLE_STRATEGY" SET "$COLUMN_STRATEGY_IDENT" = 'MMS', "$COLUMN_STRATEGY_NAME" = 'MMS'
                WHERE "$COLUMN_STRATEGY_IDENT" = 'vanna'
                AND NOT EXISTS (SELECT 1 FROM "$TABLE_STRATEGY" WHERE "$COLUMN_STRATEGY_IDENT" = 'MMS')
            """.trimIndent()).executeUpdate()
        }
        // also rename trades named 'Vanna' of the 'MMS' strategy
        custom {con ->
            con.createQuery("""
                UPDATE "$TABLE_TRADE" SET "$COLUMN_TRADE_NAME" = 'MMS'
                WHERE "$COLUMN_TRADE_NAME" = 'Vanna'
                AND "$COLUMN_STRATEGY_ID" IN (SELECT "$COLUMN_UUID" FROM "$TABLE_STRATEGY" WHERE "$COLUMN_STRATEGY_IDENT" = 'MMS')
            """.trimIndent()).executeUpdate()
        }
    }

}
