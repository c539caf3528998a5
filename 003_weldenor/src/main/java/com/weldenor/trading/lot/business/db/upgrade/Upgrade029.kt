/*
 * Adds a "ref" column to "trade", indexes it and fills it from per-trade generic values, which are
 * linked to a trade through the "trade_id" of a "generic_container". The helpers build subqueries
 * tied to the outer "trade" row. Three updates run in a fixed order, and each overwrites "ref" for
 * the trades it matches, so a trade with values from several strategies keeps the last match. The
 * migrated values are then deleted, followed by the trade containers left empty.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade029 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        // 1) denormalized prefix column; existing strategy-specific trades get their
        //    prefix backfilled from the legacy generic-value columns
        addStringColumn("trade", "ref", 255)
        createIndex("trade", columns = listOf("ref"))

        // Titan refs take the form 'titan:ACCOUNT:SYMBOL:REF'. A missing account becomes empty
        // through COALESCE, giving for example 'titan::ES:42'. Symbol and trade ref are required,
        // because a NULL operand makes the whole concatenation NULL.
        custom { con ->
            // 2) backfill the new column from the legacy generic-value rows
            con.createQuery(
                """UPDATE "trade" SET "ref" = 'titan:'
                    || COALESCE(${valueSubquery("STRATEGY_TITAN", "TRADE_TITAN_ACCOUNT")}, '')
                    || ':' || ${valueSubquery("STRATEGY_TITAN", "TRADE_TITAN_SYMBOL")}
                    || ':' || ${valueSubquery("STRATEGY_TITAN", "TRADE_TITAN_TRADE_REF")}
                    WHERE ${hasValue("STRATEGY_TITAN", "TRADE_TITAN_SYMBOL")}
                      AND ${hasValue("STRATEGY_TITAN", "TRADE_TITAN_TRADE_REF")}"""
            ).executeUpdate()
            con.createQuery(
                """UPDATE "trade" SET "ref" = 'avwap:' || ${valueSubquery("STRATEGY_AVWAP", "TRADE_AVWAP_SYMBOL")}
                    WHERE ${hasValue("STRATEGY_AVWAP", "TRADE_AVWAP_SYMBOL")}"""
            ).executeUpdate()
            // A trade whose IWM_TRADE flag is true gets the fixed ref 'iwm', replacing any titan
            // or avwap value set above.
            con.createQuery(
                """UPDATE "trade" SET "ref" = 'iwm'
                    WHERE EXISTS (SELECT 1 FROM "generic_value" v
                        JOIN "generic_container" c ON v."container_id" = c."uuid"
                        WHERE c."trade_id" = "trade"."uuid"
                          AND v."context" = 'STRATEGY_IWM' AND v."key" = 'IWM_TRADE'
                          AND v."boolean_value" = TRUE)"""
            ).executeUpdate()

            // 3) remove the generic-value rows and containers of the migrated strategies
            con.createQuery(
                """DELETE FROM "generic_value"
                    WHERE ("context" = 'STRATEGY_TITAN'
                            AND "key" IN ('TRADE_TITAN_SYMBOL', 'TRADE_TITAN_TRADE_REF', 'TRADE_TITAN_ACCOUNT'))
                       OR ("context" = 'STRATEGY_AVWAP' AND "key" = 'TRADE_AVWAP_SYMBOL')
                       OR ("context" = 'STRATEGY_IWM' AND "key" = 'IWM_TRADE')"""
            ).executeUpdate()
            // This delete runs after the value delete, so containers emptied by it qualify.
            // Containers without a trade, or still holding other values, are kept.
            con.createQuery(
                """DELETE FROM "generic_container"
                    WHERE "trade_id" IS NOT NULL
                      AND NOT EXISTS (SELECT 1 FROM "generic_value" v
                          WHERE v."container_id" = "generic_container"."uuid")"""
            ).executeUpdate()
        }
    }

    /**
     * Returns one string per trade, context and key, or NULL when there is no such row. It expects
     * at most one matching row.
     */
    private fun valueSubquery(context: String, key: String) = """(SELECT v."string_value" FROM "generic_value" v
                    JOIN "generic_container" c ON v."container_id" = c."uuid"
                    WHERE c."trade_id" = "trade"."uuid"
                      AND v."context" = '$context' AND v."key" = '$key')"""

    /**
     * Counts only rows with a non-null string, which keeps NULL out of the concatenations above.
     */
    private fun hasValue(context: String, key: String) = """EXISTS (SELECT 1 FROM "generic_value" v
                    JOIN "generic_container" c ON v."container_id" = c."uuid"
                    WHERE c."trade_id" = "trade"."uuid"
                      AND v."context" = '$context' AND v."key" = '$key'
                      AND v."string_value" IS NOT NULL)"""
}
