/*
 * Describes adding one column to a table, with its Datatype and a notNull flag.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.Datatype

data class AddColumnCommand(
    val tableName: String,
    val columnName: String,
    val datatype: Datatype,
    val notNull: Boolean,
) : Command()
