/*
 * Describes one table column in the migration DSL and adds itself to its table's column list.
 */
package com.weldenor.common.dbmigration.dsl

import com.weldenor.common.dbmigration.meta.Datatype

class DslColumn(
    var table: DslTable,
    var columnName: String,
    var datatype: Datatype,
    var notNull: Boolean = false
) {
    init {
        table.columns.add(this)
    }
}
