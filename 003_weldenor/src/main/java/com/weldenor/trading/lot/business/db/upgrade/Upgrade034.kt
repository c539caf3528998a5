package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

/**
 * Ersetzt die Trade-Referenzen 'avwap:...' durch 'smartentry' und entfernt den
 * Strategie-ident 'aktien_vwap'.
 */
class Upgrade034 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        // All former AVWAP trades share the single ref 'smartentry', so their per-symbol
        // distinction is lost. The ident is set to NULL rather than deleting the strategy row,
        // which keeps the trades that point to it valid.
        custom { con ->
            // ref 'avwap:SYMBOL' -> 'smartentry'
            con.createQuery(
                "UPDATE \"trade\" SET \"ref\" = 'smartentry' WHERE \"ref\" LIKE 'avwap:%'"
            ).executeUpdate()
            // Strategie-ident 'aktien_vwap' entfernen
            con.createQuery(
                "UPDATE \"strategy\" SET \"ident\" = NULL WHERE \"ident\" = 'aktien_vwap'"
            ).executeUpdate()
        }
    }
}
