/*
 * Data class subclass of Command holding a table name, column name and Datatype, compared by
 * value.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.Datatype

data class ModifyColumnTypeCommand(
    val tableName: String,
    val columnName: String,
    val datatype: Datatype
) : Command()
