/*
 * Wraps a whole DslTable definition together with an ifNotExists flag.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.dsl.DslTable

data class AddTableCommand(
    val table: DslTable,
    val ifNotExists: Boolean,
) : Command()
