/*
 * Creates an order table linked to trades, and replaces the trade ident column with a mandatory
 * auto-clean flag.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Neue Tabelle für Orders.
 */
class Upgrade019 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {

        addTable(TABLE_ORDER) {
            column(COLUMN_UUID, Uuid::class, true)
            column(COLUMN_VERSION, Long::class, true)
            column(COLUMN_ORDER_IDENT, String::class, true)
            column(COLUMN_ORDER_CONTENT, String::class, true)
            column(COLUMN_ORDER_FILLED, Instant::class)
            column(COLUMN_ORDER_CANCELED, Instant::class)
            column(COLUMN_TRADE_ID, Uuid::class)
            primaryKey(null, listOf(COLUMN_UUID))
        }
        // Each order's trade id must refer to an existing trade.
        addForeignKey(TABLE_ORDER, null, TABLE_TRADE, mapOf(COLUMN_TRADE_ID to COLUMN_UUID))

        // auto_clean
        addColumn(TABLE_TRADE, COLUMN_AUTO_CLEAN, Boolean::class)
        // There is no WHERE clause, so every existing trade is set to false; this must run before
        // the not-null constraint below, or rows holding null would make it fail.
        custom { con ->
            con.createQuery("UPDATE \"$TABLE_TRADE\" SET \"$COLUMN_AUTO_CLEAN\" = false")
                .executeUpdate()
        }
        addNotNullConstraint(TABLE_TRADE, COLUMN_AUTO_CLEAN)

        dropColumn(TABLE_TRADE, COLUMN_IDENT)
    }


}
