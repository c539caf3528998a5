/*
 * Holds a named unique key over an ordered list of columns on one table, deferrable unless turned
 * off.
 */
package com.weldenor.common.dbmigration.meta

class UniqueKey(
    var table: Table,
    var uniqueKeyName: String
) {
    val columns: MutableList<Column> = mutableListOf()
    var deferrable: Boolean = true

    init {
        // Both constructors run this block, so creating a key is enough to attach it to its table.
        table.uniqueKeys.add(this)
    }

    constructor(table: Table, uniqueKeyName: String, columns: List<Column>) : this(table, uniqueKeyName) {
        this.columns.addAll(columns)
    }
}
