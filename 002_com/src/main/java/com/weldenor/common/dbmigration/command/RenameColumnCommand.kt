/*
 * Command pairing a table name with old and new column names.
 */
package com.weldenor.common.dbmigration.command

data class RenameColumnCommand(
    val tableName: String,
    val oldColumnName: String,
    val newColumnName: String
) : Command()
