/*
 * Describes a primary key over an ordered list of column names, with a nullable key name.
 */
package com.weldenor.common.dbmigration.command

data class AddPrimaryKeyCommand(
    val tableName: String,
    val primaryKeyName: String?,
    val columnNames: List<String>,
) : Command()
