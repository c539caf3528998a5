/*
 * Holds the table and the name of the unique key to drop from it.
 */
package com.weldenor.common.dbmigration.command

data class DropUniqueKeyCommand(val tableName: String, val uniqueKeyName: String) : Command()
