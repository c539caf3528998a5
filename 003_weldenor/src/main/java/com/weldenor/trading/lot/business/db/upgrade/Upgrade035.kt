/*
 * Declares a migration that adds the pnl_lot table and then corrects execution timestamps in the
 * same upgrade. buildCommands registers, in order, the table definition, four foreign keys, five
 * indexes and one custom SQL step. The custom step counts executions that have no flex association
 * but at least one associated TWS execution with a non-null time. It logs that count and runs an
 * UPDATE with the same filter only when the count is positive, setting each such execution's
 * timestamp to the earliest matching TWS time.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import mu.KotlinLogging


/**
 * Neue Objekte:
 * - Tabelle "pnl_lot" mit Primaerschluessel "uuid", Column "version", FK auf "trade", "account" und
 *   auf "execution" (Column "entry_execution_id" und Column "exit_execution_id"), sowie Indices auf
 *   "trade_id", "exit_day", "entry_day", ("symbol", "exit_timestamp") und "account_id".
 * - Korrektur der Zeitstempel von Executions mit reiner TWS-Zuordnung.
 */
class Upgrade035 : AbstractDatabaseUpgrade() {

    /**
     * Shared by every XBigNum column in the table, so all amounts, prices and quantities get the
     * same Datatype arguments.
     */
    private val numericType = Datatype(XBigNum::class, 50, 10)

    override fun buildCommands() {

        addTable("pnl_lot") {
            column("uuid", Uuid::class, notNull = true)
            column("version", Long::class, notNull = true)
            column("trade_id", Uuid::class, notNull = true)
            // Nullable, so a lot without an account still satisfies fk_pnl_lot_account.
            column("account_id", Uuid::class)
            column("symbol", String::class, notNull = true)
            column("currency", String::class, notNull = true)
            column("multiplier", numericType, notNull = true)
            column("quantity", numericType, notNull = true)
            column("entry_execution_id", Uuid::class)
            // Entry timestamp and day are NOT NULL, while every exit_* column is nullable, so a
            // row can exist before any exit data is known.
            column("entry_timestamp", Instant::class, notNull = true)
            column("entry_day", LocalDate::class, notNull = true)
            column("entry_price", numericType)
            column("exit_execution_id", Uuid::class)
            column("exit_timestamp", Instant::class)
            column("exit_day", LocalDate::class)
            column("exit_price", numericType)
            column("pnl", numericType)
            column("commission_entry", numericType, notNull = true)
            column("commission_entry_currency", String::class)
            column("commission_exit", numericType)
            column("commission_exit_currency", String::class)
            column("settlement_entry", numericType)
            column("settlement_exit", numericType)
            column("system_currency", String::class, notNull = true)
            column("fx_pnl", numericType)
            column("fx_commission_entry", numericType)
            column("fx_commission_exit", numericType)
            column("fx_settlement_entry", numericType)
            column("fx_settlement_exit", numericType)
            // The primary key is uuid alone, and version is an ordinary NOT NULL column.
            primaryKey(columns = listOf("uuid"))
        }
        // Foreign keys are added after addTable, so the referenced column pnl_lot.trade_id is
        // already defined.
        addForeignKey("pnl_lot", "fk_pnl_lot_trade", "trade", mapOf("trade_id" to "uuid"))
        addForeignKey("pnl_lot", "fk_pnl_lot_account", "account", mapOf("account_id" to "uuid"))
        // Both the entry and exit references point at execution.uuid and are nullable, so either
        // one may be empty.
        addForeignKey("pnl_lot", "fk_pnl_lot_entry_execution", "execution", mapOf("entry_execution_id" to "uuid"))
        addForeignKey("pnl_lot", "fk_pnl_lot_exit_execution", "execution", mapOf("exit_execution_id" to "uuid"))
        createIndex("pnl_lot", columns = listOf("trade_id"))
        createIndex("pnl_lot", columns = listOf("exit_day"))
        createIndex("pnl_lot", columns = listOf("entry_day"))
        // symbol is the leading column, so queries that filter on symbol alone can also use this
        // index.
        createIndex("pnl_lot", columns = listOf("symbol", "exit_timestamp"))
        createIndex("pnl_lot", columns = listOf("account_id"))

        custom { con ->
            // ---- Zeitstempel-FIX: IB-Fill-Zeit statt Importzeit ------------------------------
            // Executions ohne Flex-Association, die aber ueber eine Association mit einer
            // TWS-Execution mit gesetzter Zeit verbunden sind, bekommen die frueheste TWS-Fill-Zeit
            // als Zeitstempel. Executions mit Flex-Association bleiben unveraendert.
            val affected = con.createQuery(
                """SELECT COUNT(*) FROM "execution" e
                  |WHERE NOT EXISTS (
                  |    SELECT 1 FROM "execution_association" a
                  |    WHERE a."execution_id" = e."uuid" AND a."ib_flex_execution_id" IS NOT NULL
                  |)
                  |AND EXISTS (
                  |    SELECT 1 FROM "execution_association" a
                  |    JOIN "ib_tws_execution" t ON t."uuid" = a."ib_tws_execution_id"
                  |    WHERE a."execution_id" = e."uuid" AND t."time" IS NOT NULL
                  |)""".trimMargin()
            ).executeScalar(Long::class.java)
            logger.info { "Zeitstempel-Fix: $affected Executions mit reiner TWS-Zuordnung bekommen die Fill-Zeit statt der Importzeit" }

            // The count serves only the log line and this guard, so the UPDATE is skipped when
            // nothing matches.
            if (affected > 0L) {
                // The WHERE clause repeats both conditions of the count query, so the MIN subquery
                // always finds a non-null time and never writes NULL. For example, an execution
                // with TWS times 10:00:03 and 10:00:01 and no flex association gets 10:00:01. An
                // execution that also has a flex association is left unchanged.
                val updated = con.createQuery(
                    """UPDATE "execution" e SET "timestamp" = (
                      |    SELECT MIN(t."time") FROM "execution_association" a
                      |    JOIN "ib_tws_execution" t ON t."uuid" = a."ib_tws_execution_id"
                      |    WHERE a."execution_id" = e."uuid" AND t."time" IS NOT NULL
                      |)
                      |WHERE NOT EXISTS (
                      |    SELECT 1 FROM "execution_association" a
                      |    WHERE a."execution_id" = e."uuid" AND a."ib_flex_execution_id" IS NOT NULL
                      |)
                      |AND EXISTS (
                      |    SELECT 1 FROM "execution_association" a
                      |    JOIN "ib_tws_execution" t ON t."uuid" = a."ib_tws_execution_id"
                      |    WHERE a."execution_id" = e."uuid" AND t."time" IS NOT NULL
                      |)""".trimMargin()
                ).executeUpdate().result
                // updated comes from executeUpdate().result, the count reported by the UPDATE, not
                // the earlier COUNT(*).
                logger.info { "Zeitstempel-Fix: $updated Executions aktualisiert" }
            }
        }
    }

}
