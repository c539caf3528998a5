/*
 * A column adds itself to its table's columns list when built, and toString gives a German label
 * for messages.
 */
package com.weldenor.common.dbmigration.meta

@Suppress("MemberVisibilityCanBePrivate")
class Column(
    var table: Table,
    var columnName: String,
    var datatype: Datatype,
    var notNull: Boolean = false
) {

    init {
        table.columns.add(this)
    }

    override fun toString(): String {
        return "Spalte '$columnName'"
    }

}
