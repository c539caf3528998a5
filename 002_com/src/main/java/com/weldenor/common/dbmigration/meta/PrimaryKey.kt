/*
 * Models a table's primary key. Building one sets it as the table's primaryKey and replaces any
 * earlier one. The three-argument constructor copies the given columns.
 */
package com.weldenor.common.dbmigration.meta

@Suppress("MemberVisibilityCanBePrivate")
class PrimaryKey {

    var table: Table
    var primaryKeyName: String
    var columns = mutableListOf<Column>()
    var deferrable = false

    constructor(table: Table, primaryKeyName: String) {
        this.table = table
        table.primaryKey = this
        this.primaryKeyName = primaryKeyName
    }

    constructor(table: Table, primaryKeyName: String, columns: List<Column>) : this(table, primaryKeyName) {
        this.columns.addAll(columns)
    }

    /**
     * Looks the column up in the owning table by name and throws IllegalStateException if it is
     * missing.
     */
    fun PrimaryKey.addColumn(columnName: String) {
        val col = table.findColumn(columnName)
        columns.add(col)
    }

}
