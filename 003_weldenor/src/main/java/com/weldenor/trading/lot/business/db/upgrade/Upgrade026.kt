/*
 * Shifts two strategy idents: 'opening_stock' becomes 'opening_stock_15_35', and then
 * 'opening_stock_2' takes over the freed 'opening_stock'.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade026: AbstractDatabaseUpgrade() {

    /**
     * Order matters. With both strategies present, the first update frees 'opening_stock' so the
     * second update's NOT EXISTS passes; in reverse order the second would find the old row and be
     * skipped. If 'opening_stock_15_35' already exists, the first update is skipped, the old ident
     * stays, and so the second is skipped too.
     */
    override fun buildCommands() {
        // rename 'opening_stock' strategy to 'opening_stock_15_35'
        custom {con ->
            con.createQuery("""
                UPDATE "$TABLE_STRATEGY" SET "$COLUMN_STRATEGY_IDENT" = 'opening_stock_15_35', "$COLUMN_STRATEGY_NAME" = 'Opening Stock 15:35'
                WHERE "$COLUMN_STRATEGY_IDENT" = 'opening_stock'
                AND NOT EXISTS (SELECT 1 FROM "$TABLE_STRATEGY" WHERE "$COLUMN_STRATEGY_IDENT" = 'opening_stock_15_35')
            """.trimIndent()).executeUpdate()
        }
        // rename 'opening_stock_2' strategy to 'opening_stock'
        custom {con ->
            con.createQuery("""
                UPDATE "$TABLE_STRATEGY" SET "$COLUMN_STRATEGY_IDENT" = 'opening_stock', "$COLUMN_STRATEGY_NAME" = 'Opening Stock'
                WHERE "$COLUMN_STRATEGY_IDENT" = 'opening_stock_2'
                AND NOT EXISTS (SELECT 1 FROM "$TABLE_STRATEGY" WHERE "$COLUMN_STRATEGY_IDENT" = 'opening_stock')
            """.trimIndent()).executeUpdate()
        }
    }

}
