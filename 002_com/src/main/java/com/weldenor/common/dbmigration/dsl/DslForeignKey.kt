/*
 * Foreign-key definition mapping local to target columns, deferrable by default, that registers
 * itself with its table.
 */
package com.weldenor.common.dbmigration.dsl

class DslForeignKey(
    var table: DslTable,
    var name: String? = null,
    val targetTableName: String,
    val columnMappings: Map<String, String>,
    var deferrable: Boolean = true
) {
    init {
        table.foreignKeys.add(this)
    }
}
