/*
 * Creates ib_execution, a wide table with a Uuid id instead of the Long ids used by strategy and
 * execution, plus a Long version and one column per execution field. Amount and quantity fields
 * such as avg_price, cum_qty, commission, price and shares use XBigNum. Counters and codes use
 * Int. The rest, including time, are stored as text.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.common.bignum.XBigNum
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Needed because kotlin.uuid.Uuid is an experimental API in the Kotlin standard library, so
 * referring to Uuid::class requires this opt-in.
 */
@OptIn(ExperimentalUuidApi::class)
class Upgrade005 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("ib_execution") {
            column("id", Uuid::class, true)
            column("version", Long::class, true)
            column("symbol", String::class)
            column("account_id", String::class)
            column("perm_id", Int::class)
            column("ev_multiplier", XBigNum::class)
            column("last_liquidity", Int::class)
            column("model_code", String::class)
            column("ev_rule", String::class)
            column("order_ref", String::class)
            column("avg_price", XBigNum::class)
            column("cum_qty", XBigNum::class)
            column("liquidation", Int::class)
            column("client_id", Int::class)
            column("yield_redemption_date", Int::class)
            column("yield", XBigNum::class)
            column("realized_pnl", XBigNum::class)
            column("currency", String::class)
            column("commission", XBigNum::class)
            column("price", XBigNum::class)
            column("shares", XBigNum::class)
            column("side", String::class)
            column("execution_exchange", String::class)
            column("account", String::class)
            column("time", String::class)
            column("exec_id", String::class)
        }
    }
}
