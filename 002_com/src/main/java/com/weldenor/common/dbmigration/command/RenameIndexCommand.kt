/*
 * Command pairing a table name with old and new index names.
 */
package com.weldenor.common.dbmigration.command

data class RenameIndexCommand(
    val tableName: String,
    val oldIndexName: String,
    val newIndexName: String
) : Command()
