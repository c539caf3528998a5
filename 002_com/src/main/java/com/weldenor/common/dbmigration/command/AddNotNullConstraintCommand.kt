/*
 * Describes adding a not-null constraint to one named column of a table.
 */
package com.weldenor.common.dbmigration.command

data class AddNotNullConstraintCommand(
    val tableName: String,
    val columnName: String,
) : Command()
