/*
 * Carries the column on which a not-null constraint is to be introduced.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.Column

data class IntroduceNotNullCommand(val column: Column) : Command()
