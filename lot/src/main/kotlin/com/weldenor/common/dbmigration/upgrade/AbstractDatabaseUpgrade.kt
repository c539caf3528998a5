package com.weldenor.common.dbmigration.upgrade

import com.weldenor.common.dbmigration.command.AddColumnCommand
import com.weldenor.common.dbmigration.command.AddForeignKeyCommand
import com.weldenor.common.dbmigration.command.AddNotNullConstraintCommand
import com.weldenor.common.dbmigration.command.AddPrimaryKeyCommand
import com.weldenor.common.dbmigration.command.AddTableCommand
import com.weldenor.common.dbmigration.command.AddUniqueKeyCommand
import com.weldenor.common.dbmigration.command.Command
import com.weldenor.common.dbmigration.command.CreateIndexCommand
import com.weldenor.common.dbmigration.command.CustomCommand
import com.weldenor.common.dbmigration.command.DropColumnCommand
import com.weldenor.common.dbmigration.command.DropForeignKeyCommand
import com.weldenor.common.dbmigration.command.DropIndexCommand
import com.weldenor.common.dbmigration.command.DropPrimaryKeyCommand
import com.weldenor.common.dbmigration.command.DropTableCommand
import com.weldenor.common.dbmigration.command.DropUniqueKeyCommand
import com.weldenor.common.dbmigration.command.InsertBatchCommand
import com.weldenor.common.dbmigration.command.InsertRowCommand
import com.weldenor.common.dbmigration.command.ModifyColumnTypeCommand
import com.weldenor.common.dbmigration.command.RemoveNotNullConstraintCommand
import com.weldenor.common.dbmigration.command.RenameColumnCommand
import com.weldenor.common.dbmigration.command.RenameForeignKeyCommand
import com.weldenor.common.dbmigration.command.RenameIndexCommand
import com.weldenor.common.dbmigration.command.RenamePrimaryKeyCommand
import com.weldenor.common.dbmigration.command.RenameTableCommand
import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.meta.Datatype
import org.sql2o.Connection
import org.sql2o.Query
import kotlin.reflect.KClass

/**
 * Base for one schema upgrade: buildCommands() fills an ordered list of commands through the
 * helpers below. The helpers only record commands; nothing touches the database while the list is
 * built.
 */
abstract class AbstractDatabaseUpgrade {

    /**
     * Distance to the next upgrade number; subclasses override it to skip numbers.
     */
    open val step get() = 1

    /**
     * Commands run in the order they were added.
     */
    private val commandList = mutableListOf<Command>()

    /**
     * The live list, not a copy; calling buildCommands() twice appends a second set.
     */
    val commands get() = commandList

    /**
     * Call once per instance; the list only ever grows.
     */
    abstract fun buildCommands()

    /**
     * Value that existing rows get in a column added by [addColumn].
     */
    class Default private constructor(val value: Any) {
        companion object {
            fun bool(value: Boolean) = Default(value)
        }
    }

    // -- Table -- //
    /**
     * The block runs at once on a new DslTable, given both as receiver and as argument.
     */
    fun addTable(tableName: String, ifNotExists: Boolean = false, setup: DslTable.(DslTable) -> Unit) {
        // The block completes the table before the command is recorded.
        val table = DslTable(tableName = tableName)
        table.setup(table)
        commandList.add(AddTableCommand(table, ifNotExists))
    }

    fun renameTable(oldTableName: String, newTableName: String) {
        commandList.add(RenameTableCommand(oldTableName, newTableName))
    }

    fun renamePrimaryKey(tableName: String, newPrimaryKeyName: String) {
        commandList.add(RenamePrimaryKeyCommand(tableName, newPrimaryKeyName))
    }

    fun renameForeignKey(tableName: String, oldForeignKeyName: String, newForeignKeyName: String) {
        commandList.add(RenameForeignKeyCommand(tableName, oldForeignKeyName, newForeignKeyName))
    }

    fun renameIndex(tableName: String, oldIndexName: String, newIndexName: String) {
        commandList.add(RenameIndexCommand(tableName, oldIndexName, newIndexName))
    }

    fun dropTable(tableName: String, ifExists: Boolean = false) {
        commandList.add(DropTableCommand(tableName, ifExists))
    }

    // -- Column -- //
    fun renameColumn(tableName: String, oldColumnName: String, newColumnName: String) {
        commandList.add(RenameColumnCommand(tableName, oldColumnName, newColumnName))
    }

    /**
     * With a [default], the column is added nullable, the existing rows get the default value and
     * only then is NOT NULL set (when asked), so a NOT NULL column can be added to a filled table.
     */
    fun addColumn(tableName: String, columnName: String, datatype: Datatype, notNull: Boolean = false, default: Default? = null) {
        // Without a default, NOT NULL is part of the column itself.
        if (default == null) {
            commandList.add(AddColumnCommand(tableName, columnName, datatype, notNull))
            return
        }
        // Nullable first, so the column can be added to a table that already has rows.
        commandList.add(AddColumnCommand(tableName, columnName, datatype, false))
        // Only rows still NULL are filled; the names are quoted, so they must match the case the
        // table was created with.
        custom { con ->
            con.createQuery("UPDATE \"$tableName\" SET \"$columnName\" = :value WHERE \"$columnName\" IS NULL")
                .addParameter("value", default.value)
                .executeUpdate()
        }
        // NOT NULL is added only after every row holds the default.
        if (notNull) {
            addNotNullConstraint(tableName, columnName)
        }
    }

    /**
     * Shortcut: the column type is Datatype(clazz) without length.
     */
    fun addColumn(tableName: String, columnName: String, clazz: KClass<*>, notNull: Boolean = false, default: Default? = null) {
        addColumn(tableName, columnName, Datatype(clazz), notNull, default)
    }

    /**
     * A null length leaves the string column unbounded.
     */
    fun addStringColumn(tableName: String, columnName: String, length: Int? = null, notNull: Boolean = false) {
        // Never NOT NULL unless asked and never with a default, so existing rows get NULL.
        addColumn(tableName, columnName, Datatype(String::class, length), notNull)
    }

    fun modifyColumnType(tableName: String, columnName: String, datatype: Datatype) {
        commandList.add(ModifyColumnTypeCommand(tableName, columnName, datatype))
    }

    fun dropColumn(tableName: String, columnName: String, ifExists: Boolean = false) {
        commandList.add(DropColumnCommand(tableName, columnName, ifExists))
    }

    // -- Index -- //
    /**
     * A null name is generated by the dialect from the table and column names; the same holds for
     * the optional key names below.
     */
    fun createIndex(tableName: String, indexName: String? = null, columns: List<String>) {
        commandList.add(CreateIndexCommand(tableName, indexName, columns))
    }

    fun dropIndex(tableName: String, indexName: String, ifExists: Boolean = false) {
        commandList.add(DropIndexCommand(tableName, indexName, ifExists))
    }

    // -- Primary Key -- //
    fun addPrimaryKey(tableName: String, primaryKeyName: String? = null, columns: List<String>) {
        commandList.add(AddPrimaryKeyCommand(tableName, primaryKeyName, columns))
    }

    fun dropPrimaryKey(tableName: String, ifExists: Boolean = false) {
        commandList.add(DropPrimaryKeyCommand(tableName, ifExists))
    }

    // -- Foreign Key -- //
    /**
     * [columns] maps each column of the table to the referenced column of [referencedTable].
     */
    fun addForeignKey(
        tableName: String,
        foreignKeyName: String? = null,
        referencedTable: String,
        columns: Map<String, String>,
        deferrable: Boolean = true
    ) {
        // Deferrable by default, so the check can wait until the transaction commits.
        commandList.add(AddForeignKeyCommand(tableName, foreignKeyName, referencedTable, columns, deferrable))
    }

    fun dropForeignKey(tableName: String, foreignKey: String) {
        commandList.add(DropForeignKeyCommand(tableName, foreignKey))
    }

    // -- Unique Key -- //
    fun addUniqueKey(tableName: String, uniqueKeyName: String? = null, columns: List<String>) {
        commandList.add(AddUniqueKeyCommand(tableName, uniqueKeyName, columns))
    }

    fun dropUniqueKey(tableName: String, uniqueKeyName: String) {
        commandList.add(DropUniqueKeyCommand(tableName, uniqueKeyName))
    }

    // -- Custom SQL -- //
    /**
     * The block is stored and runs on the upgrade's connection (and transaction) when the command
     * executes; it does not run when an executed upgrade is replayed into the metamodel.
     */
    fun custom(cmdBlock: (Connection) -> Unit) {
        // The block receives the connection when the command executes, not when it is recorded.
        commandList.add(CustomCommand(cmdBlock))
    }

    // -- Insert Rows -- //
    fun insert(table: String, values: Map<String, Any>) {
        commandList.add(InsertRowCommand(table, values))
    }

    fun insertBatch(table: String, columns: List<String>, addParamsBlock: (Query) -> Unit) {
        // The block receives the insert query for the given columns.
        commandList.add(InsertBatchCommand(table, columns, addParamsBlock))
    }

    // -- Not Null -- //
    fun addNotNullConstraint(table: String, column: String) {
        commandList.add(AddNotNullConstraintCommand(table, column))
    }

    fun removeNotNullConstraint(table: String, column: String) {
        commandList.add(RemoveNotNullConstraintCommand(table, column))
    }
}
