/*
 * Models a foreign key that adds itself to its table's foreignKeys list when built. The
 * four-argument constructor then copies the given column mappings and deferrable flag, which is
 * otherwise true.
 */
package com.weldenor.common.dbmigration.meta

@Suppress("MemberVisibilityCanBePrivate")
class ForeignKey {

    var table: Table
    var foreignKeyName: String
    val columnMappings = mutableMapOf<Column, Column>()
    var deferrable = true

    constructor(table: Table, foreignKeyName: String) {
        this.table = table
        table.foreignKeys.add(this)
        this.foreignKeyName = foreignKeyName
    }

    constructor(
        table: Table,
        foreignKeyName: String,
        columnMappings: Map<Column, Column>,
        deferrable: Boolean
    ) : this(table, foreignKeyName) {
        this.columnMappings.putAll(columnMappings)
        this.deferrable = deferrable
    }

}
