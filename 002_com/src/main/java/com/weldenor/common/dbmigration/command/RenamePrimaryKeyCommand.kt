/*
 * Command with a table name and newPrimaryKey, but no old key value.
 */
package com.weldenor.common.dbmigration.command

data class RenamePrimaryKeyCommand(
    val tableName: String,
    val newPrimaryKey: String
) : Command()
