/*
 * Holds the table and the name of the foreign key to drop from it.
 */
package com.weldenor.common.dbmigration.command

data class DropForeignKeyCommand(val tableName: String, val foreignKeyName: String) : Command()
