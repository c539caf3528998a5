/*
 * Describes a unique key over an ordered list of column names, with a nullable key name.
 */
package com.weldenor.common.dbmigration.command

data class AddUniqueKeyCommand(
    val tableName: String,
    val uniqueKeyName: String?,
    val columnNames: List<String>,
) : Command()
