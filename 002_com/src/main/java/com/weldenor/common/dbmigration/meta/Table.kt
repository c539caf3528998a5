/*
 * Models a table with its columns, keys and indexes. Column, ForeignKey, Index and PrimaryKey fill
 * these by registering themselves when built. Each find method returns the first match by exact
 * name and throws IllegalStateException when there is none.
 */
package com.weldenor.common.dbmigration.meta

@Suppress("MemberVisibilityCanBePrivate")
class Table {

    /**
     * A table built this way has no schema and is not in any schema's tables list.
     */
    constructor(tableName: String) {
        this.tableName = tableName
    }

    /**
     * Adds the table to the schema's list, so Schema.findTable and Database.tables can reach it.
     */
    constructor(schema: Schema, tableName: String) : this(tableName) {
        this.schema = schema
        schema.tables.add(this)
    }

    var schema: Schema? = null
    var tableName: String = ""
    val columns = mutableListOf<Column>()
    var primaryKey: PrimaryKey? = null
    val foreignKeys = mutableListOf<ForeignKey>()
    val uniqueKeys = mutableListOf<UniqueKey>()
    val indexes = mutableListOf<Index>()

    internal fun findColumn(columnName: String): Column {
        return columns.firstOrNull { it.columnName == columnName } ?: throw IllegalStateException(("Spalte $tableName:$columnName nicht gefunden"))
    }

    internal fun findForeignKey(foreignKeyName: String): ForeignKey {
        return foreignKeys.firstOrNull { it.foreignKeyName == foreignKeyName } ?: throw IllegalStateException(("ForeignKey $tableName:$foreignKeyName nicht gefunden"))
    }

    internal fun findUniqueKey(uniqueKeyName: String): UniqueKey {
        return uniqueKeys.firstOrNull { it.uniqueKeyName == uniqueKeyName } ?: throw IllegalStateException(("UniqueKey $tableName:$uniqueKeyName nicht gefunden"))
    }

    internal fun findIndex(indexName: String): Index {
        return indexes.firstOrNull { it.indexName == indexName } ?: throw IllegalStateException(("Index $tableName:$indexName nicht gefunden"))
    }

    override fun toString(): String {
        return "Tabelle '$tableName'"
    }

}
