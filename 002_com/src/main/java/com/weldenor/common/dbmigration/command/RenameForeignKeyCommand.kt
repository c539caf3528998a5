/*
 * Command pairing a table name with old and new foreign key names.
 */
package com.weldenor.common.dbmigration.command

data class RenameForeignKeyCommand(
    val tableName: String,
    val oldForeignKeyName: String,
    val newForeignKeyName: String
) : Command()
