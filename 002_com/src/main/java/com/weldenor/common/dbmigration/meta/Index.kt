/*
 * Models an index that adds itself to its table's indexes list when built. The three-argument
 * constructor then appends the given columns in their order.
 */
package com.weldenor.common.dbmigration.meta

@Suppress("MemberVisibilityCanBePrivate")
class Index {

    var table: Table
    var indexName: String
    val columns = mutableListOf<Column>()

    constructor(table: Table, indexName: String) {
        this.table = table
        table.indexes.add(this)
        this.indexName = indexName
    }

    constructor(table: Table, indexName: String, columns: List<Column>) : this(table, indexName) {
        this.columns.addAll(columns)
    }

}
