/*
 * Command pairing old and new table names, with equality by value.
 */
package com.weldenor.common.dbmigration.command

data class RenameTableCommand(
    val oldTableName: String,
    val newTableName: String
) : Command()
