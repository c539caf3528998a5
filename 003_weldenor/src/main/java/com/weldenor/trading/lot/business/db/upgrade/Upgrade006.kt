/*
 * Renames ib_execution to ib_tws_execution, gives it a creation_timestamp column, and creates a
 * second table, ib_flex_execution, beside it. Both tables use Uuid ids, which is why the class
 * opts in to ExperimentalUuidApi.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

@OptIn(ExperimentalUuidApi::class)
class Upgrade006 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        renameTable("ib_execution", "ib_tws_execution")
        // Must come after the rename, because the column is added under the new table name,
        // ib_tws_execution.
        addColumn("ib_tws_execution", "creation_timestamp", Instant::class)
        addTable("ib_flex_execution") {
            column("id", Uuid::class, true)
            column("version", Long::class, true)
            column("symbol", String::class, true)
            column("account_id", String::class, true)
            column("creation_timestamp", Instant::class, true)
            column("exec_id", String::class)
            column("transaction_type", String::class)
            column("currency", String::class)
            column("report_date", LocalDate::class)
            column("date_time", Instant::class)
            column("ib_commission", XBigNum::class)
            column("price", XBigNum::class)
            column("multiplier", XBigNum::class)
            column("quantity", XBigNum::class)
            column("order_time", String::class)
            column("buy_sell", String::class)
            // cost, proceeds, trade_money and net_cash are declared as String, while price,
            // quantity and trade_price use XBigNum, so these four amounts are stored as text.
            column("cost", String::class)
            column("proceeds", String::class)
            column("trade_money", String::class)
            column("trade_price", XBigNum::class)
            column("net_cash", String::class)
            column("ib_commission_currency", String::class)
            column("trade_date", LocalDate::class)
        }
    }
}
