/*
 * Describes dropping one column from a table, optionally only if it exists.
 */
package com.weldenor.common.dbmigration.command

data class DropColumnCommand(val tableName: String, val columnName: String, val ifExists: Boolean) : Command()
