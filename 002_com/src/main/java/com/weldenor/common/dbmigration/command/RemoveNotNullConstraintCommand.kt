/*
 * Command carrying only a table name and column name, compared by value.
 */
package com.weldenor.common.dbmigration.command

data class RemoveNotNullConstraintCommand(
    val tableName: String,
    val columnName: String
) : Command()
