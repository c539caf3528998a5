/*
 * Collects the definition of one table for the migration DSL. Each builder method creates a Dsl
 * object whose constructor registers itself in this table's lists or its primaryKey field. Columns
 * must be declared before a primary or foreign key names them, because those builders check the
 * column names already present and throw IllegalArgumentException otherwise.
 */
package com.weldenor.common.dbmigration.dsl

import com.weldenor.common.dbmigration.meta.Datatype
import kotlin.reflect.KClass

class DslTable(
    var schemaName: String? = null,
    var tableName: String? = null,
    val columns: MutableList<DslColumn> = mutableListOf(),
    var primaryKey: DslPrimaryKey? = null,
    internal val foreignKeys: MutableList<DslForeignKey> = mutableListOf(),
    val uniqueKeys: MutableList<DslUniqueKey> = mutableListOf()
) {
    fun column(columnName: String, kClass: KClass<*>, notNull: Boolean = false) {
        // Wraps the class in a Datatype built from the class alone.
        column(columnName, Datatype(clazz = kClass), notNull)
    }

    fun column(columnName: String, datatype: Datatype, notNull: Boolean = false) {
        // The DslColumn is not returned, because its init block already appends it to columns.
        DslColumn(
            table = this,
            columnName = columnName,
            datatype = datatype,
            notNull = notNull
        )
    }

    /**
     * For example, stringColumn("name", 100) yields a String datatype of length 100, which
     * PostgresqlDialect turns into VARCHAR(100) unless its type registry maps it first.
     */
    fun stringColumn(columnName: String, length: Int? = null, notNull: Boolean = false) {
        val datatype = Datatype(clazz = String::class)
        datatype.length = length
        DslColumn(
            table = this,
            columnName = columnName,
            datatype = datatype,
            notNull = notNull
        )
    }

    /**
     * Passing notNull = false is rejected. With the defaults, this adds a non-null Long column
     * "id" and makes it the single-column primary key, replacing any earlier one.
     */
    fun primaryKeyColumn(columnName: String = "id", kClass: KClass<*> = Long::class, notNull: Boolean = true) {
        if (!notNull) {
            throw IllegalArgumentException("Primärschlüssel darf nicht NULL sein!")
        }

        column(columnName, kClass, notNull)
        primaryKey(
            columns = listOf(columnName)
        )
    }

    /**
     * Only adds the column, which must be non-null.
     */
    fun versionColumn(columnName: String = "version", kClass: KClass<*> = Int::class, notNull: Boolean = true) {
        if (!notNull) {
            throw IllegalArgumentException("Version Column darf nicht NULL sein!")
        }

        column(columnName, kClass, notNull)
    }

    fun primaryKey(name: String? = null, columns: List<String>) {
        // Every listed column must already exist, and this check runs before the DslPrimaryKey is
        // built, so a failure leaves the current primaryKey in place.
        columns.forEach { columnName ->
            if (!this.columns.any { it.columnName == columnName }) {
                throw IllegalArgumentException("Spalte '${columnName}' existiert nicht in Tabelle '${tableName}'!")
            }
        }

        val pk = DslPrimaryKey(
            table = this,
            primaryKeyName = name
        )
        // The columns are added after construction because the new DslPrimaryKey starts with an
        // empty list.
        pk.columns.addAll(columns)
    }

    fun foreignKey(name: String? = null, referencedTable: String, columns: Map<String, String>) {
        // Map keys are local column names that must already exist here, while the values name
        // columns of referencedTable.
        columns.keys.forEach { columnName ->
            if (!this.columns.any { it.columnName == columnName }) {
                throw IllegalArgumentException("Spalte '${columnName}' existiert nicht in Tabelle '${tableName}'!")
            }
        }

        // The new key keeps the default deferrable = true.
        DslForeignKey(
            table = this,
            name = name,
            targetTableName = referencedTable,
            columnMappings = columns
        )
    }

    fun uniqueKey(uniqueKeyName: String? = null, columns: List<String>) {
        // The column names are handed to DslUniqueKey as given.
        DslUniqueKey(
            table = this,
            uniqueKeyName = uniqueKeyName,
            columnNames = columns
        )
    }
}
