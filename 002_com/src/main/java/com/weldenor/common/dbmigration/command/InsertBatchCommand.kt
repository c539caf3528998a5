/*
 * Describes a batch insert: table, columns and a block with an sql2o Query receiver, which
 * data-class equality compares by reference.
 */
package com.weldenor.common.dbmigration.command

import org.sql2o.Query

data class InsertBatchCommand(val tableName: String,
                              val columns: List<String>,
                              val addParamsBlock: Query.() -> Unit) : Command()
