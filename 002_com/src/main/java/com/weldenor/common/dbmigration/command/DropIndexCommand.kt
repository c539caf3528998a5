/*
 * Describes dropping a named index on a table, optionally only if it exists.
 */
package com.weldenor.common.dbmigration.command

data class DropIndexCommand(val tableName: String, val indexName: String, val ifExists: Boolean) : Command()
