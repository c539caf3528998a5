/*
 * Creating a unique key adds it to its table's uniqueKeys list.
 */
package com.weldenor.common.dbmigration.dsl

class DslUniqueKey(
    val table: DslTable,
    val uniqueKeyName: String? = null,
    val columnNames: List<String>
) {
    init {
        table.uniqueKeys.add(this)
    }
}
