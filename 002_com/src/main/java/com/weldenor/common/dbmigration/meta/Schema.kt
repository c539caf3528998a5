/*
 * Models a named schema that adds itself to its database's schemas list and refuses a second
 * schema with the same name. Its tables are looked up by exact name.
 */
package com.weldenor.common.dbmigration.meta

@Suppress("MemberVisibilityCanBePrivate")
class Schema(val database: Database, val schemaName: String) {

    val tables = mutableListOf<Table>()
    var default = false

    init {
        // A duplicate name throws before the add, so the database never holds two schemas with the
        // same name.
        if (database.schemas.any { it.schemaName == schemaName })
            throw IllegalArgumentException("Es gibt bereits in Schema ${schemaName} in der Datenbank.")
        database.schemas.add(this)
    }

    fun findTable(tableName: String): Table {
        return tables.firstOrNull { it.tableName == tableName } ?: throw IllegalStateException(("Tabelle $tableName im Schema $schemaName nicht gefunden"))
    }

    override fun toString(): String {
        return "Schema '$schemaName'"
    }

}
