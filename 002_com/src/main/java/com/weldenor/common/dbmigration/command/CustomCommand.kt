/*
 * Holds caller-supplied code that takes a sql2o Connection; data-class equality compares the
 * lambda by identity.
 */
package com.weldenor.common.dbmigration.command

import org.sql2o.Connection

data class CustomCommand(
    val cmdBlock: (Connection) -> Unit,
) : Command()
