/*
 * Carries the column whose not-null constraint is to be dropped.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.Column

data class DropNotNullCommand(val column: Column) : Command()
