/*
 * Describes an index over an ordered list of table columns, with a nullable index name.
 */
package com.weldenor.common.dbmigration.command

data class CreateIndexCommand(
    val tableName: String,
    val indexName: String?,
    val columnNames: List<String>,
) : Command()
