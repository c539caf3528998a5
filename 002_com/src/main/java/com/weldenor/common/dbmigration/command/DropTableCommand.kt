/*
 * Describes dropping a whole table, optionally only if it exists.
 */
package com.weldenor.common.dbmigration.command

data class DropTableCommand(val tableName: String, val ifExists: Boolean) : Command()
