/*
 * Applies schema migration steps to an in-memory meta model of Database, Schema, Table, Column and
 * key objects, and never issues SQL; the Connection argument is never used. Structural steps
 * either construct a meta object for its owning table, remove one from its owner's collection, or
 * overwrite a name, type or nullability field in place. The default schema name and SQL type
 * mapping are delegated to the wrapped SqlDatabaseDialect. Custom blocks and row inserts are
 * ignored, because they change data rather than structure.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.dsl.DslColumn
import com.weldenor.common.dbmigration.dsl.DslForeignKey
import com.weldenor.common.dbmigration.dsl.DslPrimaryKey
import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.dsl.DslUniqueKey
import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.ForeignKey
import com.weldenor.common.dbmigration.meta.Index
import com.weldenor.common.dbmigration.meta.PrimaryKey
import com.weldenor.common.dbmigration.meta.Schema
import com.weldenor.common.dbmigration.meta.Table
import com.weldenor.common.dbmigration.meta.UniqueKey
import org.sql2o.Connection
import org.sql2o.Query

/**
 * This class is used to simulate Database modifications
 */
class MetaModelDialect(private val databaseDialect: SqlDatabaseDialect) : AbstractDatabaseDialect() {

    override fun runAddTable(
        con: Connection,
        database: Database,
        schema: Schema,
        dslTable: DslTable
    ) {
        // The DSL table name is nullable, so a DSL table without a name fails here with a
        // NullPointerException before any model object is built.
        val tableName = dslTable.tableName!!
        // The new Table and every object built below are not stored or returned here; the only
        // step taken is to construct each one with this table or schema.
        val table = Table(schema, tableName)
        // Columns are built before any key, because the key blocks below resolve column names
        // through table.findColumn.
        dslTable.columns.forEach { dslColumn ->
            Column(
                table = table,
                columnName = dslColumn.columnName,
                datatype = dslColumn.datatype,
                notNull = dslColumn.notNull
            )
        }
        // A primary key is added only when the DSL declares one; without an explicit name, one is
        // generated from the table name alone.
        dslTable.primaryKey?.let { dslPrimaryKey ->
            val primaryKeyName = dslPrimaryKey.primaryKeyName
                ?: generatePrimaryKey(tableName)
            // Each listed name is resolved in declaration order, so the key's column order follows
            // the DSL list, not the table's column order.
            val columns = dslPrimaryKey.columns.map { table.findColumn(it) }
            PrimaryKey(
                table = table,
                primaryKeyName = primaryKeyName,
                columns = columns
            )
        }
        // The target table is looked up by name in the same schema as the new table.
        dslTable.foreignKeys.forEach { dslForeignKey ->
            val targetTable = schema.findTable(dslForeignKey.targetTableName)
            // Pairs become a map with toMap, so if one source column name appears twice, only the
            // last pair is kept.
            val columnsMapping = dslForeignKey.columnMappings.map { (column, targetColumn) ->
                table.findColumn(column) to targetTable.findColumn(targetColumn)
            }.toMap()
            // A generated name is built from the table name and the source column names, taken
            // from the keys of the DSL mappings.
            ForeignKey(
                table = table,
                foreignKeyName = dslForeignKey.name
                    ?: generateForeignKeyName(tableName, dslForeignKey.columnMappings.keys.toList()),
                columnMappings = columnsMapping,
                deferrable = dslForeignKey.deferrable
            )
        }
        // Unique keys are handled like the primary key, but a table can have any number of them
        // and each name is generated from its own column list.
        dslTable.uniqueKeys.forEach { dslUniqueKey ->
            val uniqueKeyName = dslUniqueKey.uniqueKeyName
                ?: generateUniqueKeyName(tableName, dslUniqueKey.columnNames)
            val columns = dslUniqueKey.columnNames.map { table.findColumn(it) }
            UniqueKey(
                table = table,
                uniqueKeyName = uniqueKeyName,
                columns = columns
            )
        }
    }

    override fun runRenameTable(
        con: Connection,
        database: Database,
        table: Table,
        newTableName: String
    ) {
        // The Table object keeps its identity, so keys and indexes that hold it now see the new
        // name.
        table.tableName = newTableName
    }

    override fun runDropTable(
        con: Connection,
        database: Database,
        table: Table,
        ifExists: Boolean
    ) {
        // The table is detached from its schema's table list; a table with no schema fails here.
        val schema = table.schema!!
        schema.tables.remove(table)
    }

    override fun runAddColumn(
        con: Connection,
        database: Database,
        table: Table,
        columnName: String,
        datatype: Datatype,
        notNull: Boolean
    ) {
        // Only the constructor call is made; the resulting Column is not kept or returned.
        Column(
            table = table,
            columnName = columnName,
            datatype = datatype,
            notNull = notNull
        )
    }

    override fun runRenameColumn(
        con: Connection,
        database: Database,
        column: Column,
        newColumnName: String
    ) {
        column.columnName = newColumnName
    }

    override fun runModifyColumnType(
        con: Connection,
        database: Database,
        column: Column,
        datatype: Datatype
    ) {
        column.datatype = datatype
    }

    override fun runDropColumn(con: Connection, database: Database, column: Column) {
        // The column is removed from its owning table's column list.
        column.table.columns.remove(column)
    }

    override fun runAddPrimaryKey(
        con: Connection,
        database: Database,
        table: Table,
        primaryKeyName: String,
        columns: List<Column>
    ) {
        PrimaryKey(
            table = table,
            primaryKeyName = primaryKeyName,
            columns = columns
        )
    }

    override fun runDropPrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey) {
        // Dropping the primary key clears the table's single primary key reference instead of
        // removing an entry from a list.
        primaryKey.table.primaryKey = null
    }

    override fun runAddForeignKey(
        con: Connection,
        database: Database,
        table: Table,
        foreignKeyName: String,
        columnMappings: Map<Column, Column>,
        deferrable: Boolean
    ) {
        // The column pairs are passed through as given, with no lookup or renaming.
        ForeignKey(
            table = table,
            foreignKeyName = foreignKeyName,
            columnMappings = columnMappings,
            deferrable = deferrable
        )
    }

    override fun runDropForeignKey(con: Connection, database: Database, foreignKey: ForeignKey) {
        // The key is removed by identity from its owning table's foreign key list.
        foreignKey.table.foreignKeys.remove(foreignKey)
    }

    override fun runAddUniqueKey(
        con: Connection,
        database: Database,
        table: Table,
        uniqueKeyName: String,
        columns: List<Column>
    ) {
        UniqueKey(
            table = table,
            uniqueKeyName = uniqueKeyName,
            columns = columns
        )
    }

    override fun runDropUniqueKey(con: Connection, database: Database, uniqueKey: UniqueKey) {
        uniqueKey.table.uniqueKeys.remove(uniqueKey)
    }

    override fun runCreateIndex(
        con: Connection,
        database: Database,
        table: Table,
        indexName: String,
        columns: List<Column>
    ) {
        Index(
            table = table,
            indexName = indexName,
            columns = columns
        )
    }

    override fun runDropIndex(con: Connection, database: Database, index: Index) {
        index.table.indexes.remove(index)
    }

    override fun runIntroduceNotNull(con: Connection, database: Database, column: Column) {
        // This sets the same flag as runAddNotNullConstraint, so both steps leave the model in the
        // same state.
        column.notNull = true
    }

    override fun runDropNotNull(con: Connection, database: Database, column: Column) {
        column.notNull = false
    }

    /**
     * Schema name resolution follows the real database, so names match those the live dialect
     * would use.
     */
    override val defaultSchemaName: String
        get() = databaseDialect.defaultSchemaName

    override fun mapToSqlType(datatype: Datatype): String {
        // Types are mapped by the real dialect, so any SQL text derived from this model matches
        // the target database.
        return databaseDialect.mapToSqlType(datatype)
    }

    /**
     * The block is not run, so changes it would make are not reflected in the model.
     */
    override fun runCustom(con: Connection, database: Database, custom: Connection.() -> Unit) {
        // does nothing
    }

    /**
     * Row data has no place in the structural model, so this step changes nothing.
     */
    override fun runInsertRow(
        con: Connection, database: Database,
        table: String,
        params: Map<String, Any?>
    ) {// does nothing
    }

    /**
     * The parameter block is never applied to a Query, so no batch is built.
     */
    override fun runInsertBatch(
        con: Connection,
        database: Database,
        table: String,
        columns: List<String>,
        addParamsBlock: Query.() -> Unit
    ) {// does nothing
    }

    override fun runAddNotNullConstraint(con: Connection, database: Database, column: Column) {
        column.notNull = true
    }

    override fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column) {
        // This clears the same flag as runDropNotNull.
        column.notNull = false
    }

    override fun runRenamePrimaryKey(
        con: Connection,
        database: Database,
        primaryKey: PrimaryKey,
        primaryKeyName: String
    ) {
        // Only the name changes; the key stays attached to the same table and columns.
        primaryKey.primaryKeyName = primaryKeyName
    }

    override fun runRenameForeignKey(
        con: Connection,
        database: Database,
        foreignKey: ForeignKey,
        foreignKeyName: String
    ) {
        // Only the name changes; the column mappings and the deferrable flag stay as they were.
        foreignKey.foreignKeyName = foreignKeyName
    }

    override fun renameIndex(
        con: Connection,
        database: Database,
        index: Index,
        indexName: String
    ) {
        // Only the name changes; the index keeps its table and columns.
        index.indexName = indexName
    }
}
