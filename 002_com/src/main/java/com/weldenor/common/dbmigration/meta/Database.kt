/*
 * Keeps a database's schemas and builds a default schema at construction, so defaultSchema, tables
 * and findTable all resolve through that schema.
 */
package com.weldenor.common.dbmigration.meta

import com.weldenor.common.dbmigration.dialect.AbstractDatabaseDialect

class Database(defaultSchemaName: String) {

    constructor(dialect: AbstractDatabaseDialect) : this(dialect.defaultSchemaName)

    val schemas = mutableListOf<Schema>()

    init {
        Schema(this, defaultSchemaName).also { it.default = true }
    }

    val defaultSchema: Schema
        get() {
            // Throws NoSuchElementException if no schema has default set to true.
            return schemas.first { it.default == true }
        }

    val tables: List<Table>
        get() = defaultSchema.tables

    internal fun findSchema(schemaName: String): Schema {
        return schemas.first { it.schemaName == schemaName }
    }

    fun findTable(tableName:String): Table {
        return defaultSchema.findTable(tableName)
    }
}
