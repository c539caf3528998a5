/*
 * Describes a foreign key from tableName to targetTableName, built from column-name pairs in
 * columnMappings, with a deferrable flag.
 */
package com.weldenor.common.dbmigration.command

data class AddForeignKeyCommand(
    val tableName: String,
    val foreignKeyName: String?,
    val targetTableName: String,
    val columnMappings: Map<String, String>,
    val deferrable: Boolean,
) : Command()
