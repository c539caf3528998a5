/*
 * Primary-key definition that becomes its table's primary key on construction, replacing any
 * earlier one.
 */
package com.weldenor.common.dbmigration.dsl

class DslPrimaryKey(
    var table: DslTable,
    var primaryKeyName: String? = null,
    var columns: MutableList<String> = mutableListOf(),
    var deferrable: Boolean = false
) {
    init {
        table.primaryKey = this
    }
}
