/*
 * Describes dropping a table's primary key; ifExists is false unless the caller sets it.
 */
package com.weldenor.common.dbmigration.command

data class DropPrimaryKeyCommand(
    val tableName: String,
    val ifExists: Boolean = false
) : Command()
