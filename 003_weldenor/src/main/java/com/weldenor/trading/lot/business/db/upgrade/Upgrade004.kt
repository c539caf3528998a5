/*
 * Creates generic_container and generic_value; each generic_value row refers to a container
 * through container_id, and a container carries a strategy_id.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

class Upgrade004 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("generic_container") {
            column("id", Long::class, true)
            column("version", Long::class, true)
            column("strategy_id", Long::class)
        }
        addTable("generic_value") {
            column("id", Long::class, true)
            column("version", Long::class, true)
            column("container_id", Long::class, true)
            // There is one column per kind of value. Booleans and decimals are declared as String,
            // so they are stored as text, while the other kinds keep their own types.
            column("boolean_value", String::class)
            column("decimal_value", String::class)
            column("int_value", Int::class)
            column("long_value", Long::class)
            column("string_value", String::class)
            column("local_date", LocalDate::class)
            column("local_time", LocalTime::class)
            column("instant_value", Instant::class)
        }
    }
}
