/*
 * Defines the initial schema: fourteen tables covering users, symbols, accounts and their trades,
 * per-user settings, symbol lists, strategies, trades with executions, and a generic key-value
 * store, followed by indexes. Everything is declared inside buildCommands through the inherited
 * addTable, column, foreignKey and createIndex helpers. Every table starts with a primary key and
 * a version column, and every foreign key points at the referenced table's id column. Tables are
 * listed so that each referenced table is declared before any other table that points at it, and
 * the indexes come last.
 */
package com.weldenor.trading.lot.business.db.migration

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

internal class Upgrade001 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {

        // user comes first because account, config, connection and symbol_list all reference it.
        addTable("user") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("username", notNull = true)
            stringColumn("password", notNull = true)
        }

        // underlying_id is a nullable self-reference to symbol.id, so one symbol row can point at
        // another symbol row, and rows without such a link leave it null.
        addTable("symbol") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("caption")
            stringColumn("currency")
            // multiplier is a string column, as are size, price and commission in account_trade,
            // so any numeric conversion of these values is left to the code that reads the rows.
            stringColumn("multiplier")
            stringColumn("symbol")
            stringColumn("symbol_type")
            column("underlying_id", Long::class)

            foreignKey(referencedTable = "symbol", columns = mapOf("underlying_id" to "id"))
        }

        addTable("account") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("caption", notNull = true)
            stringColumn("description")
            column("user_id", Long::class, notNull = true)

            foreignKey(referencedTable = "user", columns = mapOf("user_id" to "id"))
        }

        // account_trade needs both account and symbol to exist first, which is why it follows
        // them.
        addTable("account_trade") {
            primaryKeyColumn()
            versionColumn()
            // This trade_id is a required string, unlike execution.trade_id further down, which is
            // a nullable foreign key to the trade table.
            stringColumn("trade_id", notNull = true)
            stringColumn("size", notNull = true)
            stringColumn("price", notNull = true)
            stringColumn("commission", notNull = true)
            // trade_timestamp uses kotlin.time.Instant, the same type as
            // generic_value.instant_value and the last_trading_day column added in Upgrade004.
            column("trade_timestamp", Instant::class, notNull = true)
            column("account_id", Long::class, notNull = true)
            column("symbol_id", Long::class, notNull = true)

            foreignKey(referencedTable = "account", columns = mapOf("account_id" to "id"))
            foreignKey(referencedTable = "symbol", columns = mapOf("symbol_id" to "id"))
        }

        addTable("config") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("license_username")
            stringColumn("license_password")
            column("user_id", Long::class, notNull = true)

            foreignKey(referencedTable = "user", columns = mapOf("user_id" to "id"))
        }

        addTable("connection") {
            primaryKeyColumn()
            versionColumn()
            column("auto_connect", Boolean::class, notNull = true)
            stringColumn("caption", notNull = true)
            stringColumn("type", notNull = true)
            column("user_id", Long::class, notNull = true)

            foreignKey(referencedTable = "user", columns = mapOf("user_id" to "id"))
        }

        // step holds only the key and version columns, and execution.step_id is the only column
        // here that references it.
        addTable("step") {
            primaryKeyColumn()
            versionColumn()
        }

        addTable("strategy") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("name", notNull = true)
            stringColumn("description")
        }

        addTable("symbol_list") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("caption", notNull = true)
            column("position", Int::class, notNull = true)
            column("user_id", Long::class, notNull = true)

            foreignKey(referencedTable = "user", columns = mapOf("user_id" to "id"))
        }

        addTable("symbol_list_item") {
            primaryKeyColumn()
            versionColumn()
            column("position", Int::class, notNull = true)
            column("symbol_id", Long::class, notNull = true)
            column("list_id", Long::class, notNull = true)

            foreignKey(referencedTable = "symbol", columns = mapOf("symbol_id" to "id"))
            foreignKey(referencedTable = "symbol_list", columns = mapOf("list_id" to "id"))
        }

        addTable("trade") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("description")
            // strategy_id is nullable, so a trade row may exist without a strategy.
            column("strategy_id", Long::class)

            foreignKey(referencedTable = "strategy", columns = mapOf("strategy_id" to "id"))
        }

        // execution follows account_trade, step, symbol and trade because it references all four;
        // only symbol_id is required, and the other three links may stay null.
        addTable("execution") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("size", notNull = true)
            column("account_trade_id", Long::class)
            column("step_id", Long::class)
            column("symbol_id", Long::class, notNull = true)
            column("trade_id", Long::class)

            foreignKey(referencedTable = "account_trade", columns = mapOf("account_trade_id" to "id"))
            foreignKey(referencedTable = "step", columns = mapOf("step_id" to "id"))
            foreignKey(referencedTable = "symbol", columns = mapOf("symbol_id" to "id"))
            foreignKey(referencedTable = "trade", columns = mapOf("trade_id" to "id"))
        }

        // Each of the four owner columns is nullable, and nothing in this schema requires exactly
        // one of them to be set; the row seeded in Upgrade002 fills only symbol_id.
        addTable("generic_container") {
            primaryKeyColumn()
            versionColumn()
            column("account_id", Long::class)
            column("config_id", Long::class)
            column("symbol_id", Long::class)
            column("connection_id", Long::class)

            foreignKey(referencedTable = "account", columns = mapOf("account_id" to "id"))
            foreignKey(referencedTable = "config", columns = mapOf("config_id" to "id"))
            foreignKey(referencedTable = "connection", columns = mapOf("connection_id" to "id"))
            foreignKey(referencedTable = "symbol", columns = mapOf("symbol_id" to "id"))
        }

        // A value row carries a required context and key, plus one nullable column for each value
        // type, and nothing here requires exactly one of those columns to be filled. For example,
        // Upgrade002 writes a row with context IB and key SYMBOL_CON_ID that sets only int_value.
        addTable("generic_value") {
            primaryKeyColumn()
            versionColumn()
            stringColumn("context", notNull = true)
            stringColumn("key", notNull = true)
            column("boolean_value", Boolean::class)
            stringColumn("decimal_value")
            column("instant_value", Instant::class)
            column("int_value", Int::class)
            column("local_date", LocalDate::class)
            column("long_value", Long::class)
            stringColumn("string_value")
            column("container_id", Long::class, notNull = true)

            foreignKey(referencedTable = "generic_container", columns = mapOf("container_id" to "id"))
        }

        // Each of the nineteen foreign-key columns declared above gets exactly one single-column
        // index. To keep that pattern, a new foreign key needs a matching createIndex call.
        createIndex("account", columns = listOf("user_id"))

        createIndex("account_trade", columns = listOf("account_id"))
        createIndex("account_trade", columns = listOf("symbol_id"))

        createIndex("config", columns = listOf("user_id"))

        createIndex("connection", columns = listOf("user_id"))

        createIndex("execution", columns = listOf("account_trade_id"))
        createIndex("execution", columns = listOf("step_id"))
        createIndex("execution", columns = listOf("symbol_id"))
        createIndex("execution", columns = listOf("trade_id"))

        createIndex("generic_container", columns = listOf("account_id"))
        createIndex("generic_container", columns = listOf("config_id"))
        createIndex("generic_container", columns = listOf("connection_id"))
        createIndex("generic_container", columns = listOf("symbol_id"))

        createIndex("generic_value", columns = listOf("container_id"))

        createIndex("symbol", columns = listOf("underlying_id"))

        createIndex("symbol_list", columns = listOf("user_id"))

        createIndex("symbol_list_item", columns = listOf("list_id"))
        createIndex("symbol_list_item", columns = listOf("symbol_id"))

        createIndex("trade", columns = listOf("strategy_id"))
    }
}
