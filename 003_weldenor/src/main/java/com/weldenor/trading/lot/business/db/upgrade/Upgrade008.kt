/*
 * Schema upgrade that reworks the broker execution tables. It adds ignored and assigned flags to
 * ib_tws_execution and ib_flex_execution and renames their id keys to uuid. It creates
 * execution_association, which links an execution to a broker execution with a quantity. It also
 * moves price, commission and quantity columns to one shared numeric type, deletes all tws
 * executions, and adds price_snapshot plus trade state, trade ident and multiplier columns. Steps
 * are listed so that each one finds the tables and columns it refers to already in place.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

class Upgrade008 : AbstractDatabaseUpgrade() {

    /**
     * Shared type for money and quantity columns, read as numeric(50, 10): 50 digits in total with
     * 10 after the point, so at most 40 before it.
     */
    private val numericType = Datatype(XBigNum::class, 50, 10)

    override fun buildCommands() {

        // ignored

        addColumn("ib_tws_execution", "ignored", Boolean::class, true, Default.bool(false))

        addColumn("ib_flex_execution", "ignored", Boolean::class, true, Default.bool(false))

        // uuid

        renameColumn("ib_tws_execution", "id", "uuid")
        renameColumn("ib_flex_execution", "id", "uuid")

        // The primary key goes on the renamed uuid column, which is also the target of the foreign
        // keys from execution_association below.
        addPrimaryKey("ib_tws_execution", columns = listOf("uuid"))

        addPrimaryKey("ib_flex_execution", columns = listOf("uuid"))

        // assigned
        addColumn("ib_tws_execution", "assigned", Boolean::class, true, Default.bool(false))

        addColumn("ib_flex_execution", "assigned", Boolean::class, true, Default.bool(false))

        // execution association

        addTable("execution_association") {
            column("uuid", Uuid::class, true)
            column("version", Long::class, true)
            // The third argument is the not-null flag: each association needs an execution, while
            // the two broker references are nullable and the check constraint added below requires
            // at least one of them.
            column("execution_id", Uuid::class, false)
            column("ib_tws_execution_id", Uuid::class)
            column("ib_flex_execution_id", Uuid::class)
            column("quantity", XBigNum::class, true)

            primaryKey(columns = listOf("uuid"))

            foreignKey(referencedTable = "execution", columns = mapOf("execution_id" to "uuid"))
            foreignKey(referencedTable = "ib_tws_execution", columns = mapOf("ib_tws_execution_id" to "uuid"))
            foreignKey(referencedTable = "ib_flex_execution", columns = mapOf("ib_flex_execution_id" to "uuid"))
        }

        createIndex("execution_association", columns = listOf("execution_id"))
        createIndex("execution_association", columns = listOf("ib_tws_execution_id"))
        createIndex("execution_association", columns = listOf("ib_flex_execution_id"))

        // trade state

        addColumn("trade", "state", String::class, true)

        // numeric(50, 10)

        modifyColumnType("execution", "price" , numericType)
        modifyColumnType("execution", "commission" , numericType)
        modifyColumnType("execution", "size" , numericType)
        modifyColumnType("execution_association", "quantity" , numericType)

        modifyColumnType("ib_tws_execution", "ev_multiplier" , numericType)
        modifyColumnType("ib_tws_execution", "avg_price" , numericType)
        modifyColumnType("ib_tws_execution", "cum_qty" , numericType)
        modifyColumnType("ib_tws_execution", "yield" , numericType)
        modifyColumnType("ib_tws_execution", "realized_pnl" , numericType)
        modifyColumnType("ib_tws_execution", "commission" , numericType)
        modifyColumnType("ib_tws_execution", "price" , numericType)
        modifyColumnType("ib_tws_execution", "shares" , numericType)

        modifyColumnType("ib_flex_execution", "ib_commission" , numericType)
        modifyColumnType("ib_flex_execution", "price" , numericType)
        modifyColumnType("ib_flex_execution", "multiplier" , numericType)
        modifyColumnType("ib_flex_execution", "quantity" , numericType)
        modifyColumnType("ib_flex_execution", "trade_price" , numericType)

        modifyColumnType("generic_value", "decimal_value" , numericType)

        // Making execution_id unique means each execution has at most one association row.
        addUniqueKey("execution_association", "uk_execution_association_execution_id", listOf("execution_id"))

        // clear tws executions and require a tws or flex source per association
        custom { con ->
            con.createQuery("DELETE FROM \"ib_tws_execution\"").executeUpdate()

            // execution_association was created earlier in this upgrade, so no existing row can
            // violate this check, and none of its rows points at the tws executions deleted just
            // above.
            con.createQuery("ALTER TABLE \"execution_association\"\n" +
                    "ADD CONSTRAINT \"chk_execution_association_source\"\n" +
                    "CHECK (\"ib_tws_execution_id\" IS NOT NULL OR \"ib_flex_execution_id\" IS NOT NULL)").executeUpdate()
        }

        // price snapshot

        addTable("price_snapshot") {
            column("uuid", Uuid::class, true)
            column("version", Long::class, true)
            column("symbol", String::class, true)
            column("timestamp", Instant::class, true)
            column("date", LocalDate::class, false)
            column("price", numericType, false)

            primaryKey(columns = listOf("uuid"))
        }

        // Allows one snapshot per symbol and timestamp; a second price for the same pair is
        // rejected.
        addUniqueKey("price_snapshot", "idx_price_snapshot_symbol_timestamp", listOf("symbol", "timestamp"))

        // multiplier
        addColumn("execution", "multiplier", numericType, false)
        // Added as nullable so existing rows stay valid; Upgrade012 later makes
        // execution.multiplier mandatory.
        addColumn("ib_tws_execution", "multiplier", numericType, false)

        // ident

        addColumn("trade", "ident", String::class, false)

        // not null

        addNotNullConstraint("ib_tws_execution", "shares")
        // ib_tws_execution was emptied by the custom step, so only the flex table needs every
        // stored quantity to be set.
        addNotNullConstraint("ib_flex_execution", "quantity")
    }
}
