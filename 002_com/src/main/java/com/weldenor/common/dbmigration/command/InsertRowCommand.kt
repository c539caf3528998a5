/*
 * Describes inserting one row into a table from a map of names to nullable values.
 */
package com.weldenor.common.dbmigration.command

data class InsertRowCommand(val tableName: String, val params: Map<String, Any?>) : Command()
