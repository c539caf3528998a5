/*
 * Checks database migration commands against the schema metadata in a Database and turns each one
 * into a call on a dialect-specific hook. execute dispatches on the command's type and looks up
 * the Schema, Table, Column or key objects the command names. It rejects duplicates or missing
 * objects, or skips them where an ifExists or ifNotExists flag allows. It then chooses constraint
 * and index names through the overridable name and generate hooks and calls the matching run
 * method with the sql2o Connection. The quote helpers pass names through the same name hooks and
 * wrap them in double quotes, so subclasses that build SQL share one naming convention with
 * execute.
 */
package com.weldenor.common.dbmigration.dialect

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
import com.weldenor.common.dbmigration.command.DropNotNullCommand
import com.weldenor.common.dbmigration.command.DropPrimaryKeyCommand
import com.weldenor.common.dbmigration.command.DropTableCommand
import com.weldenor.common.dbmigration.command.DropUniqueKeyCommand
import com.weldenor.common.dbmigration.command.InsertBatchCommand
import com.weldenor.common.dbmigration.command.InsertRowCommand
import com.weldenor.common.dbmigration.command.IntroduceNotNullCommand
import com.weldenor.common.dbmigration.command.ModifyColumnTypeCommand
import com.weldenor.common.dbmigration.command.RemoveNotNullConstraintCommand
import com.weldenor.common.dbmigration.command.RenameColumnCommand
import com.weldenor.common.dbmigration.command.RenameForeignKeyCommand
import com.weldenor.common.dbmigration.command.RenameIndexCommand
import com.weldenor.common.dbmigration.command.RenamePrimaryKeyCommand
import com.weldenor.common.dbmigration.command.RenameTableCommand
import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.ForeignKey
import com.weldenor.common.dbmigration.meta.Index
import com.weldenor.common.dbmigration.meta.PrimaryKey
import com.weldenor.common.dbmigration.meta.Schema
import com.weldenor.common.dbmigration.meta.Table
import com.weldenor.common.dbmigration.meta.UniqueKey

import java.util.Locale

import org.sql2o.Connection
import org.sql2o.Query

/**
 * Subclasses supply the SQL for each operation through the run hooks and the type mapping. execute
 * does the checks common to all of them before delegating, so a hook receives already-resolved
 * Table, Column and key objects rather than the raw names from the command.
 */
abstract class AbstractDatabaseDialect {

    /**
     * Turns an abstract Datatype into the column type text used in this dialect's DDL.
     */
    abstract fun mapToSqlType(datatype: Datatype): String

    /** Mappings of application classes, consulted by mapToSqlType before the built-in ones. */
    var typeRegistry: TypeRegistry = TypeRegistry()

    abstract val defaultSchemaName: String

    /**
     * The protected run hooks are reached only through execute, after its existence and duplicate
     * checks have passed.
     */
    protected abstract fun runAddTable(con: Connection, database: Database, schema: Schema, dslTable: DslTable)
    protected abstract fun runRenameTable(con: Connection, database: Database, table: Table, newTableName: String)
    protected abstract fun runDropTable(con: Connection, database: Database, table: Table, ifExists: Boolean)

    protected abstract fun runAddColumn(con: Connection, database: Database, table: Table, columnName: String, datatype: Datatype, notNull: Boolean)
    protected abstract fun runRenameColumn(con: Connection, database: Database, column: Column, newColumnName: String)
    protected abstract fun runModifyColumnType(con: Connection, database: Database, column: Column, datatype: Datatype)
    protected abstract fun runDropColumn(con: Connection, database: Database, column: Column)

    protected abstract fun runAddPrimaryKey(con: Connection, database: Database, table: Table, primaryKeyName: String, columns: List<Column>)
    protected abstract fun runDropPrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey)

    /**
     * columnMappings pairs each source column of table with its column in the target table, in the
     * order execute built them; deferrable comes straight from the command.
     */
    protected abstract fun runAddForeignKey(con: Connection, database: Database, table: Table, foreignKeyName: String, columnMappings: Map<Column, Column>, deferrable: Boolean)
    protected abstract fun runDropForeignKey(con: Connection, database: Database, foreignKey: ForeignKey)

    protected abstract fun runAddUniqueKey(con: Connection, database: Database, table: Table, uniqueKeyName: String, columns: List<Column>)
    protected abstract fun runDropUniqueKey(con: Connection, database: Database, uniqueKey: UniqueKey)

    protected abstract fun runCreateIndex(con: Connection, database: Database, table: Table, indexName: String, columns: List<Column>)
    protected abstract fun runDropIndex(con: Connection, database: Database, index: Index)

    protected abstract fun runIntroduceNotNull(con: Connection, database: Database, column: Column)
    protected abstract fun runDropNotNull(con: Connection, database: Database, column: Column)

    /**
     * execute forwards the command's block unchanged and makes no metadata checks for custom
     * commands.
     */
    protected abstract fun runCustom(con: Connection, database: Database, custom: (Connection) -> Unit)

    /**
     * table is the raw name from the command, not a looked-up Table, so execute checks nothing
     * before this hook runs; params maps column names to values.
     */
    protected abstract fun runInsertRow(con: Connection, database: Database, table: String, params: Map<String, Any?>)

    /**
     * Public, unlike the hooks above, so it can also be called outside execute; addParamsBlock
     * receives the sql2o Query built by the implementation.
     */
    abstract fun runInsertBatch(con: Connection, database: Database, table: String, columns: List<String>, addParamsBlock: (Query) -> Unit)

    /**
     * These rename and not-null hooks are public as well; through execute they are reached only
     * after the nullability or existence check for the matching command.
     */
    abstract fun runAddNotNullConstraint(con: Connection, database: Database, column: Column)

    abstract fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column)

    abstract fun runRenamePrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey, primaryKeyName: String)

    abstract fun runRenameForeignKey(con: Connection, database: Database, foreignKey: ForeignKey, foreignKeyName: String)

    abstract fun renameIndex(con: Connection, database: Database, index: Index, indexName: String)

    /**
     * Wraps a name in double quotes without changing it; the helpers below first pass the name
     * through the matching name hook, so quoteTable("Orders") gives "orders" with the default
     * nameTable.
     */
    fun quoteIdentifier(name: String): String = "\"$name\""

    fun quoteTable(tableName: String): String = quoteIdentifier(nameTable(tableName))
    fun quoteColumn(column: Column): String = quoteIdentifier(nameColumn(column))
    fun quoteColumn(columnName: String): String = quoteIdentifier(nameColumn(columnName))
    /**
     * Unlike the other helpers, the primary-key helpers quote the name as given and skip
     * namePrimaryKey.
     */
    fun quotePrimaryKey(primaryKey: PrimaryKey): String = quoteIdentifier(primaryKey.primaryKeyName)
    fun quotePrimaryKey(primaryKey: String): String = quoteIdentifier(primaryKey)
    fun quoteForeignKey(foreignKeyName: String): String = quoteIdentifier(nameForeignKey(foreignKeyName))
    fun quoteUniqueKey(uniqueKeyName: String): String = quoteIdentifier(nameUniqueKey(uniqueKeyName))
    fun quoteIndex(indexName: String): String = quoteIdentifier(nameIndex(indexName))


    /**
     * Validates cmd against the metadata in database and then calls exactly one hook. A failed
     * check throws before any hook runs, so nothing is sent over con for that command. The
     * ifExists and ifNotExists flags turn only the missing or present cases checked here into
     * silent no-ops.
     */
    fun execute(con: Connection, database: Database, cmd: Command) {
        when (cmd) {
            is AddTableCommand -> {

                // A table without schemaName goes into database.defaultSchema, not a schema looked
                // up by defaultSchemaName.
                val schema = if (cmd.table.schemaName != null) {
                    database.findSchema(cmd.table.schemaName!!)
                } else {
                    database.defaultSchema
                }

                // sorted by name, so duplicate column names end up next to each other
                cmd.table.columns.sortedBy { it.columnName }.reduce { a, b ->
                    if (a.columnName == b.columnName) {
                        // reduce keeps the later element as the accumulator, so each adjacent pair
                        // is compared. For example, columns b, a, b sort to a, b, b, and the
                        // second pair throws. An empty column list makes reduce itself throw
                        // before any comparison.
                        throw IllegalArgumentException("Spalte ${b.columnName} kommt mehrfach in Tabelle ${cmd.table.tableName} vor.")
                    }
                    b
                }

                // The existing-table check looks only within the resolved schema and compares
                // exact names.
                val found = schema.tables.firstOrNull { t -> t.tableName == cmd.table.tableName }

                when {
                    found == null -> {
                        runAddTable(con, database, schema, cmd.table)
                    }
                    // With ifNotExists, an existing table skips the add silently, without
                    // comparing its columns to the requested ones.
                    cmd.ifNotExists -> {

                    }
                    else -> {
                        throw IllegalArgumentException("Es gibt in der Datenbank schon eine Tabelle ${found.tableName}.")
                    }
                }
            }
            is RenameTableCommand -> {
                val table = database.findTable(cmd.oldTableName)

                runRenameTable(con, database, table, cmd.newTableName)
            }
            is DropTableCommand -> {
                run {
                    // Searches database.tables directly rather than using findTable, so a missing
                    // table can be tolerated when ifExists is set.
                    val table = database.tables.firstOrNull { t -> t.tableName == cmd.tableName }

                    when {
                        table == null -> if (cmd.ifExists) {

                        } else {
                            throw IllegalArgumentException("Es gibt in der Datenbank keine Tabelle ${cmd.tableName}.")
                        }
                        else -> {
                            // ifExists is still passed on to the hook even though the table was
                            // found.
                            runDropTable(con, database, table, cmd.ifExists)
                        }
                    }
                }
            }
            is AddColumnCommand -> {
                val table = database.findTable(cmd.tableName)

                // Exact, case-sensitive comparison against the known columns, so a name that
                // differs only in case passes this check.
                if (table.columns.any { c -> c.columnName == cmd.columnName }) {
                    throw IllegalStateException("Spalte ${cmd.columnName} ist schon in Tabelle ${cmd.tableName} vorhanden")
                }

                runAddColumn(con, database, table, cmd.columnName, cmd.datatype, cmd.notNull)
            }
            is RenameColumnCommand -> {
                val table = database.findTable(cmd.tableName)
                val column = table.findColumn(cmd.oldColumnName)

                // require throws IllegalArgumentException if any column already has the new name;
                // renaming a column to its own name therefore also fails here.
                require(!table.columns.any { c -> c.columnName == cmd.newColumnName })

                runRenameColumn(con, database, column, cmd.newColumnName)
            }
            is ModifyColumnTypeCommand -> {
                val table = database.findTable(cmd.tableName)
                val column = table.findColumn(cmd.columnName)

                runModifyColumnType(con, database, column, cmd.datatype)
            }
            is DropColumnCommand -> {
                run {
                    val table = database.findTable(cmd.tableName)
                    // Uses firstOrNull instead of findColumn, so a missing column can be skipped
                    // under ifExists; the table itself is still looked up with findTable.
                    val column = table.columns.firstOrNull { c -> c.columnName == cmd.columnName }

                    when {
                        column == null -> if (cmd.ifExists) {

                        } else {
                            throw IllegalArgumentException("Spalte ${cmd.columnName} existiert nicht in Tabelle ${cmd.tableName}.")
                        }
                        else -> {
                            runDropColumn(con, database, column)
                        }
                    }
                }
            }
            is AddPrimaryKeyCommand -> {
                // An empty column list is rejected before the table is even looked up.
                if (cmd.columnNames.isEmpty()) {
                    throw IllegalArgumentException("Primärschlüssel enthält keine Spalten.")
                }

                val table = database.findTable(cmd.tableName)

                // A table has at most one primary key here: adding a second one throws rather than
                // replacing the first.
                if (table.primaryKey != null) {
                    throw IllegalArgumentException("Tabelle ${table.tableName} hat schon einen Primärschlüssel ${table.primaryKey!!.primaryKeyName}!")
                }

                val columns = cmd.columnNames.map { columnName -> table.findColumn(columnName) }
                // An explicit name is used unchanged. Without one, the name is pk_ plus the
                // normalized table name, so table Orders gives pk_orders with the default
                // nameTable.
                val primaryKeyName = namePrimaryKey(table.tableName, cmd.primaryKeyName)

                runAddPrimaryKey(con, database, table, primaryKeyName, columns)
            }
            is DropPrimaryKeyCommand -> {
                run {
                    val table = database.findTable(cmd.tableName)
                    val primary = table.primaryKey

                    when {
                        primary == null -> if (cmd.ifExists) {

                        } else {
                            throw IllegalStateException("Es existiert kein Primärschlüssel in der Tabelle ${cmd.tableName}.")
                        }
                        else -> {
                            runDropPrimaryKey(con, database, primary)
                        }
                    }
                }
            }
            is AddForeignKeyCommand -> {
                val table = database.findTable(cmd.tableName)
                val targetTable = database.findTable(cmd.targetTableName)

                // This check comes after both tables are looked up, so a missing table is reported
                // before an empty mapping.
                require(cmd.columnMappings.isNotEmpty())

                // Each source name is resolved in table and each target name in targetTable. toMap
                // keeps first-seen key order, and a source column listed twice keeps only its last
                // target.
                val columnMappings = cmd.columnMappings.map { entry ->
                    val key = entry.key

                    table.findColumn(key) to targetTable.findColumn(entry.value)
                }.toMap()

                // A generated name uses the resolved source column names: table order_line with
                // columns order_id and pos gives fk_order_line_order_id_pos. An explicit name goes
                // through nameForeignKey, which lowercases it by default.
                val foreignKeyName = run {
                    val foreignKeyName = cmd.foreignKeyName

                    if (foreignKeyName == null) {
                        generateForeignKeyName(table.tableName, columnMappings.keys.map { key -> key.columnName })
                    } else {
                        nameForeignKey(foreignKeyName)
                    }
                }

                runAddForeignKey(con, database, table, foreignKeyName, columnMappings, cmd.deferrable)
            }
            is DropForeignKeyCommand -> {
                run {
                    val table = database.findTable(cmd.tableName)
                    // Matches the exact stored name with no ifExists path, so a missing key always
                    // throws.
                    val foreignKey = table.foreignKeys.firstOrNull { f -> f.foreignKeyName == cmd.foreignKeyName }

                    when {
                        foreignKey == null -> {
                            throw IllegalArgumentException("ForeignKey ${cmd.foreignKeyName} existiert nicht in Tabelle ${cmd.tableName}.")
                        }
                        else -> {
                            runDropForeignKey(con, database, foreignKey)
                        }
                    }
                }
            }
            is AddUniqueKeyCommand -> {
                if (cmd.columnNames.isEmpty()) {
                    throw IllegalArgumentException("Index enthält keine Spalten.")
                }

                val table = database.findTable(cmd.tableName)

                // A generated name runs the table and column names through nameTable and
                // nameColumn, so Orders with Code gives uk_orders_code. An explicit name goes
                // through nameUniqueKey, which leaves it unchanged by default.
                val uniqueKeyName = run {
                    val uniqueKeyName = cmd.uniqueKeyName

                    if (uniqueKeyName == null) {
                        generateUniqueKeyName(table.tableName, cmd.columnNames)
                    } else {
                        nameUniqueKey(uniqueKeyName)
                    }
                }

                // Columns are resolved after the name is chosen, so a generated name uses the
                // command's spelling rather than the stored column names.
                val columns = cmd.columnNames.map { columnName -> table.findColumn(columnName) }

                runAddUniqueKey(con, database, table, uniqueKeyName, columns)
            }
            is DropUniqueKeyCommand -> {
                val table = database.findTable(cmd.tableName)
                // As with foreign keys, dropping a unique key has no ifExists path.
                val uniqueKey = table.uniqueKeys.firstOrNull { u -> u.uniqueKeyName == cmd.uniqueKeyName }

                when {
                    uniqueKey == null -> {
                        throw IllegalArgumentException("UniqueKey ${cmd.uniqueKeyName} existiert nicht in Tabelle ${cmd.tableName}.")
                    }
                    else -> {
                        runDropUniqueKey(con, database, uniqueKey)
                    }
                }
            }
            is CreateIndexCommand -> {
                if (cmd.columnNames.isEmpty()) {
                    throw IllegalArgumentException("Index enthält keine Spalten.")
                }

                val table = database.findTable(cmd.tableName)

                val columns = cmd.columnNames.map { columnName -> table.findColumn(columnName) }

                // A generated name joins table.tableName and the stored column names as they are,
                // so orders with customer_id gives idx_orders_customer_id.
                val indexName = run {
                    val indexName = cmd.indexName

                    if (indexName == null) {
                        generateIndexName(table.tableName, columns.map { c -> c.columnName })
                    } else {
                        nameIndex(indexName)
                    }
                }

                // The duplicate check compares the final resolved name, so a generated name that
                // collides with an existing index is rejected too.
                require(!table.indexes.any { i -> i.indexName == indexName }) {
                    "Index ${cmd.indexName} ist schon in Tabelle ${cmd.tableName} vorhanden"
                }

                runCreateIndex(con, database, table, indexName, columns)
            }
            is DropIndexCommand -> {
                run {
                    val table = database.findTable(cmd.tableName)
                    val index = table.indexes.firstOrNull { i -> i.indexName == cmd.indexName }

                    when {
                        index == null -> if (cmd.ifExists) {

                        } else {
                            throw IllegalArgumentException("Index ${cmd.indexName} existiert nicht in Tabelle ${cmd.tableName}.")
                        }
                        else -> {
                            runDropIndex(con, database, index)
                        }
                    }
                }
            }
            is IntroduceNotNullCommand -> {
                // The two not-null commands here, custom commands and both inserts are forwarded
                // with no checks; the command already carries the Column, block or raw table name.
                runIntroduceNotNull(con, database, cmd.column)
            }
            is DropNotNullCommand -> {
                runDropNotNull(con, database, cmd.column)
            }
            is CustomCommand -> {
                runCustom(con, database, cmd.cmdBlock)
            }
            is InsertRowCommand -> {
                runInsertRow(con, database, cmd.tableName, cmd.params)
            }
            is InsertBatchCommand -> {
                runInsertBatch(con, database, cmd.tableName, cmd.columns, cmd.addParamsBlock)
            }
            is AddNotNullConstraintCommand -> {
                // Unlike IntroduceNotNullCommand, this path looks the column up by name and throws
                // if the stored metadata already marks it not null.
                val table = database.findTable(cmd.tableName)
                val column = table.findColumn(cmd.columnName)
                if (column.notNull) {
                    throw IllegalArgumentException("Die Spalte ${column.columnName} in Tabelle ${table.tableName} ist bereits nicht-null.")
                }
                runAddNotNullConstraint(con, database, column)
            }
            is RemoveNotNullConstraintCommand -> {
                val table = database.findTable(cmd.tableName)
                val column = table.findColumn(cmd.columnName)
                // Mirror of the case above: it throws unless the stored metadata marks the column
                // not null.
                if (!column.notNull) {
                    throw IllegalArgumentException("Die Spalte ${column.columnName} in Tabelle ${table.tableName} ist bereits nullable.")
                }
                runRemoveNotNullConstraint(con, database, column)
            }
            is RenamePrimaryKeyCommand -> {
                val table = database.findTable(cmd.tableName)
                val primaryKey = table.primaryKey

                // The new name is passed on as given, without namePrimaryKey.
                if (primaryKey == null) {
                    throw IllegalArgumentException("Die Tabelle ${table.tableName} muss einen Primärschlüssel haben.")
                }
                runRenamePrimaryKey(con, database, primaryKey = primaryKey, primaryKeyName = cmd.newPrimaryKey)
            }
            is RenameForeignKeyCommand -> {
                val table = database.findTable(cmd.tableName)
                // A null result from findForeignKey is turned into an exception below; the new
                // name is passed on without nameForeignKey.
                val foreignKey = table.findForeignKey(cmd.oldForeignKeyName)

                if (foreignKey == null) {
                    throw IllegalArgumentException("Die Tabelle ${table.tableName} hat keinen ForeignKey ${cmd.oldForeignKeyName}.")
                }
                runRenameForeignKey(con, database, foreignKey = foreignKey, foreignKeyName = cmd.newForeignKeyName)
            }
            is RenameIndexCommand -> {
                val table = database.findTable(cmd.tableName)
                val index = table.findIndex(cmd.oldIndexName)

                if (index == null) {
                    throw IllegalArgumentException("Die Tabelle ${table.tableName} hat keinen Index ${cmd.oldIndexName}.")
                }
                // Same pattern as the foreign-key rename; this hook is named renameIndex rather
                // than runRenameIndex but is reached the same way.
                renameIndex(con, database, index = index, indexName = cmd.newIndexName)
            }
        }
    }

    /**
     * The default lowercases with the JVM default locale, so names here, and the quoted
     * identifiers built from them, depend on that locale. Subclasses override these name hooks to
     * change the convention.
     */
    open fun nameTable(tableName: String): String {
        return tableName.lowercase(Locale.getDefault())
    }

    open fun nameColumn(column: Column): String {
        return nameColumn(column.columnName)
    }

    open fun nameColumn(columnName: String): String {
        return columnName.lowercase(Locale.getDefault())
    }

    open fun namePrimaryKey(primaryKeyName: String): String {
        return primaryKeyName
    }

    /**
     * Form used by execute: an explicit name wins over the generated pk_ name, and the
     * one-argument namePrimaryKey is not applied to it.
     */
    open fun namePrimaryKey(tableName: String, primaryKeyName: String?): String {
        return primaryKeyName ?: "pk_" + nameTable(tableName)
    }

    /**
     * Builds the same pk_ name as the fallback above.
     */
    open fun generatePrimaryKey(tableName: String): String {
        return "pk_" + nameTable(tableName)
    }

    open fun nameForeignKey(foreignKeyName: String): String {
        return foreignKeyName.lowercase(Locale.getDefault())
    }

    /**
     * Joins the names unchanged with underscores, without nameTable or nameColumn, so case is
     * kept: Orders with customerId gives fk_Orders_customerId.
     */
    open fun generateForeignKeyName(tableName: String, sourceColumnNames: List<String>): String {
        return "fk_" + tableName + "_" + sourceColumnNames.joinToString(separator = "_")
    }

    open fun nameUniqueKey(uniqueKeyName: String): String {
        return uniqueKeyName
    }

    /**
     * Of the generators, only this one normalizes both the table name and each column name.
     */
    open fun generateUniqueKeyName(tableName: String, columnNames: List<String>): String {
        return "uk_" + nameTable(tableName) + "_" + columnNames.joinToString(separator = "_") { c -> nameColumn(c) }
    }

    open fun nameIndex(indexName: String): String {
        return indexName
    }

    /**
     * As in the foreign-key generator, the names are joined as given.
     */
    open fun generateIndexName(tableName: String, columnNames: List<String>): String {
        return "idx_" + tableName + "_" + columnNames.joinToString(separator = "_")
    }

}
