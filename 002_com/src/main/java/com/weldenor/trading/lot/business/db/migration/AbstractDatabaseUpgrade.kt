/*
 * Builds a database migration as an ordered list of command objects instead of running SQL
 * directly. A subclass implements buildCommands and calls the builder methods, each of which
 * appends one command from the shared migration library to a private list; no method here opens a
 * connection or runs a query. The commands property exposes that list, so the code applying the
 * migration has to call buildCommands first and then read the commands in the order they were
 * declared. The step value defaults to 1 and can be overridden per subclass.
 */
package com.weldenor.trading.lot.business.db.migration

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

abstract class AbstractDatabaseUpgrade {

    /**
     * Computed through a getter on each access rather than stored; subclasses override it,
     * otherwise it is 1.
     */
    open val step get() = 1

    /**
     * Grows in call order and is never cleared here, so calling buildCommands twice on one
     * instance appends every command a second time.
     */
    private val commandList = mutableListOf<Command>()

    /**
     * Returns the same mutable list object, not a copy, so changes made through this property also
     * change what later builder calls append to.
     */
    val commands get() = commandList

    /**
     * Subclasses declare their steps here by calling the methods below; the order of those calls
     * is the order of the resulting commands.
     */
    abstract fun buildCommands()

    //functions for migration
    // -- Table -- //
    fun addTable(tableName: String, ifNotExists: Boolean = false, setup: DslTable.() -> Unit) {
        // The setup block runs on the DslTable before the command is created, so whatever the
        // block declares is already part of the table when it is wrapped.
        val table = DslTable(tableName = tableName)
        table.setup()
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

    fun addColumn(tableName: String, columnName: String, datatype: Datatype, notNull: Boolean = false) {
        commandList.add(AddColumnCommand(tableName, columnName, datatype, notNull))
    }

    fun addColumn(tableName: String, columnName: String, clazz: KClass<*>, notNull: Boolean = false) {
        // Overload that takes a Kotlin class and builds the Datatype from it, so addColumn("lot",
        // "qty", Int::class) and passing Datatype(Int::class) yield the same command.
        commandList.add(AddColumnCommand(tableName, columnName, Datatype(clazz), notNull))
    }

    fun modifyColumnType(tableName: String, columnName: String, datatype: Datatype) {
        commandList.add(ModifyColumnTypeCommand(tableName, columnName, datatype))
    }

    fun dropColumn(tableName: String, columnName: String, ifExists: Boolean = false) {
        commandList.add(DropColumnCommand(tableName, columnName, ifExists))
    }

    // -- Index -- //
    fun createIndex(tableName: String, indexName: String? = null, columns: List<String>) {
        // A null indexName is passed unchanged to the command. Because indexName has a default but
        // columns does not, a caller leaving out the name must pass columns as a named argument.
        commandList.add(CreateIndexCommand(tableName, indexName, columns))
    }

    fun dropIndex(tableName: String, indexName: String, ifExists: Boolean = false) {
        commandList.add(DropIndexCommand(tableName, indexName, ifExists))
    }

    // -- Primary Key -- //
    fun addPrimaryKey(tableName: String, primaryKeyName: String? = null, columns: List<String>) {
        // Same argument rule as createIndex: omitting primaryKeyName needs columns = listOf(...)
        // by name.
        commandList.add(AddPrimaryKeyCommand(tableName, primaryKeyName, columns))
    }

    fun dropPrimaryKey(tableName: String, ifExists: Boolean = false) {
        commandList.add(DropPrimaryKeyCommand(tableName,ifExists))
    }

    // -- Foreign Key -- //
    fun addForeignKey(tableName: String, foreignKeyName: String? = null, targetTableName: String, columnMappings: Map<String, String>, deferrable: Boolean = true) {
        // columnMappings pairs columns of tableName with columns of targetTableName; deferrable is
        // true unless the caller passes false.
        commandList.add(AddForeignKeyCommand(tableName, foreignKeyName, targetTableName, columnMappings, deferrable))
    }

    fun dropForeignKey(tableName: String, foreignKey: String) {
        commandList.add(DropForeignKeyCommand(tableName, foreignKey))
    }

    // -- Unique Key -- //
    fun addUniqueKey(tableName: String, uniqueKeyName: String? = null, columns: List<String>) {
        // A null uniqueKeyName is passed through as is, and columns must be named when the name is
        // omitted.
        commandList.add(AddUniqueKeyCommand(tableName, uniqueKeyName, columns))
    }

    fun dropUniqueKey(tableName: String, uniqueKeyName: String) {
        commandList.add(DropUniqueKeyCommand(tableName, uniqueKeyName))
    }

    // -- Custom SQL -- //
    fun custom(cmdBlock: (Connection) -> Unit) {
        // The block is only stored here; it is called later with the sql2o Connection given to the
        // command.
        commandList.add(CustomCommand(cmdBlock))
    }

    // -- Insert Rows -- //
    fun insert(table: String, values: Map<String, Any>) {
        // values maps column names to the values for a single row of the table.
        commandList.add(InsertRowCommand(table, values))
    }

    fun insertBatch(table: String, columns: List<String>, addParamsBlock: (Query) -> Unit) {
        // The block is stored, not invoked; it later receives a sql2o Query to bind parameters for
        // the listed columns.
        commandList.add(InsertBatchCommand(table, columns, addParamsBlock))
    }

    // -- Not Null -- //
    fun addNotNullConstraint(table: String, column: String) {
        // Only records the request; adding the constraint happens when the command is applied.
        commandList.add(AddNotNullConstraintCommand(table, column))
    }

    fun removeNotNullConstraint(table: String, column: String) {
        commandList.add(RemoveNotNullConstraintCommand(table, column))
    }


}
