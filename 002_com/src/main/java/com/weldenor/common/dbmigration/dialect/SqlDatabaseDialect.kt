/*
 * Builds SQL schema-change and insert statements for a migration DSL and runs them on a sql2o
 * Connection. Most run* overrides turn their arguments into one statement, using quoted names and
 * mapped datatypes, and pass it to the replaceable executeSql lambda. runAddTable puts together a
 * full CREATE TABLE from a DslTable's columns, primary key, foreign keys and unique keys. It
 * checks every foreign key target column before any SQL is sent. Row inserts do not use
 * executeSql; they bind named parameters on a sql2o Query instead.
 */
package com.weldenor.common.dbmigration.dialect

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
import org.slf4j.LoggerFactory
import org.sql2o.Connection
import org.sql2o.Query

abstract class SqlDatabaseDialect : AbstractDatabaseDialect() {

    companion object {
        private val logger = LoggerFactory.getLogger(SqlDatabaseDialect::class.java)
    }

    /**
     * Because this is a var, it can be reassigned. Every method below that calls executeSql(con,
     * sql) then uses the replacement. The default logs the statement at debug level and runs it as
     * an update, discarding the row count.
     */
    var executeSql: Connection.(String) -> Unit = { sql ->
        if (logger.isDebugEnabled) {
            // Puts a newline before the SQL and four spaces before each of its lines, so "A\nB" is
            // logged as "\n    A\n    B", an indented block under the log prefix.
            logger.debug(sql.split("\n").joinToString("\n    ", "\n    "))
        }

        createQuery(sql).executeUpdate()
    }

    override fun runAddTable(con: Connection, database: Database, schema: Schema, dslTable: DslTable) {
        val stmt = StringBuilder()

        // The DSL table must have a name; a null name throws here before anything is built.
        val tableName = dslTable.tableName!!
        stmt.append("CREATE TABLE ${quoteTable(tableName)}").append('\n')
        stmt.append("(").append('\n')
            .apply {
                // Column definitions and constraints are collected first and joined later, so
                // commas fall only between entries and never after the last one.
                val stmtParts = mutableListOf<String>()

                for (dslColumn in dslTable.columns) {
                    val notNullSql =
                        if (dslColumn.notNull) " NOT NULL" else ""

                    val dataType = mapToSqlType(dslColumn.datatype)
                    stmtParts.add("${quoteColumn(dslColumn.columnName)} $dataType${notNullSql}")
                }

                val primaryKey = dslTable.primaryKey
                // The primary key is optional. Without an explicit name, one is generated from the
                // table name.
                if (primaryKey != null) {
                    val primaryKeyName = primaryKey.primaryKeyName
                        ?: generatePrimaryKey(dslTable.tableName!!)

                    val columnsPart = primaryKey.columns.joinToString { quoteColumn(it) }
                    // Unlike the other constraints, this name goes through namePrimaryKey and is
                    // wrapped in literal double quotes rather than a quote helper.
                    stmtParts.add("CONSTRAINT \"${namePrimaryKey(primaryKeyName)}\" PRIMARY KEY ($columnsPart)")
                }

                for (dslForeignKey in dslTable.foreignKeys) {
                    // columnMappings pairs source column names with target column names. Both
                    // lists come from the same map in its iteration order, so the positions line
                    // up. For {a→x, b→y} the result is FOREIGN KEY (a, b) REFERENCES (x, y).
                    val sourceColumns =
                        dslForeignKey.columnMappings.toList().joinToString { quoteColumn(it.first) }
                    val targetColumns =
                        dslForeignKey.columnMappings.toList().joinToString { quoteColumn(it.second) }

                    // A self-reference is checked against the columns being created, because the
                    // new table is not yet in the schema.
                    if (dslForeignKey.targetTableName == dslTable.tableName) {
                        for (targetColumn in dslForeignKey.columnMappings.values) {
                            if (!dslTable.columns.any { it.columnName == targetColumn }) {
                                throw IllegalArgumentException("Referenzierte Fremdschlüsselspalte $targetColumn existiert nicht in der Tabelle!")
                            }
                        }
                    } else {
                        // Otherwise the target table is looked up in the schema, and each
                        // referenced column must already exist there; a missing one throws
                        // IllegalArgumentException.
                        val targetTable = schema.findTable(dslForeignKey.targetTableName)
                        for (targetColumn in dslForeignKey.columnMappings.values) {
                            if (!targetTable.columns.any { it.columnName == targetColumn }) {
                                throw IllegalArgumentException("Referenzierte Fremdschlüsselspalte $targetColumn existiert nicht in der Zieltabelle ${targetTable.tableName}!")
                            }
                        }
                    }

                    // A generated name is derived from the table name and the source (key) column
                    // names.
                    val foreignKeyName =
                        dslForeignKey.name ?: generateForeignKeyName(
                            dslTable.tableName!!,
                            dslForeignKey.columnMappings.keys.toList()
                        )
                    stmtParts.add(
                        "CONSTRAINT ${quoteForeignKey(foreignKeyName)} FOREIGN KEY ($sourceColumns) " +
                                "REFERENCES ${quoteTable(dslForeignKey.targetTableName)} ($targetColumns)"
                    )
                }

                for (uk in dslTable.uniqueKeys) {
                    // Unique keys without a name get one generated from the table name and their
                    // column names.
                    val uniqueKeyName = uk.uniqueKeyName
                        ?: generateUniqueKeyName(dslTable.tableName!!, uk.columnNames)

                    val columnsPart = uk.columnNames.joinToString(", ") { quoteColumn(it) }

                    stmtParts.add("CONSTRAINT ${quoteUniqueKey(uniqueKeyName)} UNIQUE ($columnsPart)")
                }

                // Each part is indented four spaces, separated by ",\n", and followed by a final
                // newline. That puts the closing ");" on its own line.
                this.append(stmtParts.joinToString(",\n", postfix = "\n") { "    $it" })
            }
            .append(");")


        // The statement is sent only after all foreign key checks pass, so a failed check leaves
        // the database untouched.
        executeSql(con, stmt.toString())
    }

    override fun runRenameTable(con: Connection, database: Database, table: Table, newTableName: String) {
        executeSql(
            con, "ALTER TABLE ${quoteTable(table.tableName)} RENAME TO ${quoteTable(newTableName)};"
        )
    }

    override fun runDropTable(con: Connection, database: Database, table: Table, ifExists: Boolean) {
        // With ifExists, the statement reads "DROP TABLE IF EXISTS <table>"; without it, dropping
        // a missing table makes the database raise an error.
        executeSql(
            con,
            "DROP TABLE${if (ifExists) " IF EXISTS" else ""} ${quoteTable(table.tableName)};"
        )
    }

    override fun runAddColumn(
        con: Connection,
        database: Database,
        table: Table,
        columnName: String,
        datatype: Datatype,
        notNull: Boolean
    ) {
        // The column is added nullable unless notNull is set; no DEFAULT clause is ever emitted
        // here.
        val notNullSql =
            if (notNull) " NOT NULL" else ""
        executeSql(
            con, """
            ALTER TABLE ${quoteTable(table.tableName)}
            ADD COLUMN ${quoteColumn(columnName)} ${mapToSqlType(datatype)}${notNullSql};
            """.trimIndent()
        )
    }

    /**
     * quoteColumn is called here with a Column object for the existing name and with a String for
     * the new one.
     */
    override fun runRenameColumn(con: Connection, database: Database, column: Column, newColumnName: String) {
        executeSql(
            con,
            """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            RENAME COLUMN ${quoteColumn(column)} TO ${quoteColumn(newColumnName)};
        """.trimIndent()
        )
    }

    /**
     * Uses the ALTER COLUMN … TYPE form, with the target type from the same mapToSqlType used when
     * creating columns.
     */
    override fun runModifyColumnType(con: Connection, database: Database, column: Column, datatype: Datatype) {
        executeSql(
            con,
            """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            ALTER COLUMN ${quoteColumn(column)} TYPE ${mapToSqlType(datatype)};
        """.trimIndent()
        )
    }

    override fun runDropColumn(con: Connection, database: Database, column: Column) {
        executeSql(
            con,
            """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            DROP COLUMN ${quoteColumn(column)};
        """.trimIndent()
        )
    }

    override fun runAddPrimaryKey(
        con: Connection,
        database: Database,
        table: Table,
        primaryKeyName: String,
        columns: List<Column>
    ) {
        // Column order in the list decides the column order of the key.
        val columnList = columns.joinToString { quoteColumn(it) }
        executeSql(
            con,
            """
            ALTER TABLE ${quoteTable(table.tableName)}
            ADD CONSTRAINT ${quotePrimaryKey(primaryKeyName)} PRIMARY KEY ($columnList);
        """.trimIndent()
        )

    }

    override fun runDropPrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey) {
        executeSql(
            con,
            "ALTER TABLE ${quoteTable(primaryKey.table.tableName)} DROP CONSTRAINT ${quotePrimaryKey(primaryKey)};"
        )
    }

    override fun runAddForeignKey(
        con: Connection,
        database: Database,
        table: Table,
        foreignKeyName: String,
        columnMappings: Map<Column, Column>,
        deferrable: Boolean
    ) {
        // Source and target columns come from the same map's keys and values, so their positions
        // correspond.
        val sourceColumns = columnMappings.keys.joinToString { quoteColumn(it) }
        val targetColumns = columnMappings.values.joinToString { quoteColumn(it) }
        // The referenced table is taken from the first target column, so every target column is
        // assumed to share it. An empty map throws NoSuchElementException here.
        val targetTable = columnMappings.values.first().table

        // When deferrable is set, the constraint is checked at commit rather than per statement.
        val deferrableSql =
            if (deferrable) "\nDEFERRABLE INITIALLY DEFERRED" else ""

        // Built by concatenation rather than a raw string so that the optional deferrable clause
        // can sit between REFERENCES and the semicolon.
        val stmt = "\n" +
                "            ALTER TABLE ${quoteTable(table.tableName)}\n" +
                "            ADD CONSTRAINT ${quoteForeignKey(foreignKeyName)}\n" +
                "            FOREIGN KEY ($sourceColumns) " +
                "REFERENCES ${quoteTable(targetTable.tableName)} ($targetColumns)" +
                "$deferrableSql" +
                ";\n        "

        executeSql(con, stmt.trimIndent())
    }

    override fun runDropForeignKey(con: Connection, database: Database, foreignKey: ForeignKey) {
        executeSql(
            con,
            """
            ALTER TABLE ${quoteTable(foreignKey.table.tableName)}
            DROP CONSTRAINT ${quoteForeignKey(foreignKey.foreignKeyName!!)};
        """.trimIndent()
        )
    }

    override fun runAddUniqueKey(
        con: Connection,
        database: Database,
        table: Table,
        uniqueKeyName: String,
        columns: List<Column>
    ) {
        executeSql(
            con,
            """
            ALTER TABLE ${quoteTable(table.tableName)}
            ADD CONSTRAINT ${quoteUniqueKey(uniqueKeyName)} UNIQUE (${columns.joinToString { quoteColumn(it) }});
        """.trimIndent()
        )
    }

    override fun runDropUniqueKey(con: Connection, database: Database, uniqueKey: UniqueKey) {
        executeSql(
            con,
            "ALTER TABLE ${quoteTable(uniqueKey.table.tableName)} DROP CONSTRAINT ${quoteUniqueKey(uniqueKey.uniqueKeyName)};"
        )
    }

    /**
     * Creates a plain, non-unique index over the columns in the given order.
     */
    override fun runCreateIndex(con: Connection, database: Database, table: Table, indexName: String, columns: List<Column>) {
        val columnsPart = columns.joinToString { quoteColumn(it) }
        executeSql(
            con,
            """
            CREATE INDEX ${quoteIndex(indexName)} ON ${quoteTable(table.tableName)} ($columnsPart);
        """.trimIndent()
        )
    }

    override fun runDropIndex(con: Connection, database: Database, index: Index) {
        // The index is addressed by name only, with no table qualifier.
        executeSql(
            con,
            "DROP INDEX ${quoteIndex(index.indexName)};"
        )
    }

    override fun runIntroduceNotNull(con: Connection, database: Database, column: Column) {
        // Fails on the database side if the column already holds NULL values.
        executeSql(
            con, "ALTER TABLE ${quoteTable(column.table.tableName)} ALTER COLUMN ${quoteColumn(column)} SET NOT NULL;"
        )
    }

    override fun runDropNotNull(con: Connection, database: Database, column: Column) {
        executeSql(
            con, "ALTER TABLE ${quoteTable(column.table.tableName)} ALTER COLUMN ${quoteColumn(column)} DROP NOT NULL;"
        )
    }

    override fun runCustom(con: Connection, database: Database, custom: (Connection) -> Unit) {
        // The callback gets the connection directly, so it bypasses executeSql and its debug
        // logging.
        custom.invoke(con)
    }

    /**
     * Returns the quoted column list and the matching named placeholders. For ["a", "b"] that is
     * the two quoted names and ":a, :b"; the placeholders use the raw, unquoted names.
     */
    private fun buildColumnValuesExpressions(columns: List<String>): Pair<String, String> {
        val columnExpression = columns.joinToString { quoteColumn(it) }
        val valuesExpression = columns.joinToString { ":$it" }
        return Pair(columnExpression, valuesExpression)
    }

    override fun runInsertRow(con: Connection, database: Database, table: String, params: Map<String, Any?>) {
        // Entries whose value is null are left out of the INSERT, so those columns take whatever
        // the table gives them by default.
        val columns = params.filter { it.value != null }.keys.toList()
        val (columnExpression, valuesExpression) = buildColumnValuesExpressions(columns)
        val query = con.createQuery("insert into ${quoteTable(table)} ($columnExpression) values ($valuesExpression)")
        // Each parameter is bound under its raw column name, matching the ":name" placeholders.
        columns.forEach { column -> query.addParameter(column, params[column]) }
        query.executeUpdate()
    }

    override fun runInsertBatch(
        con: Connection,
        database: Database,
        table: String,
        columns: List<String>,
        addParamsBlock: (Query) -> Unit
    ) {
        // The column names must match the parameter names that addParamsBlock binds on the query.
        val (columnExpression, valuesExpression) = buildColumnValuesExpressions(columns)
        val query = con.createQuery("insert into ${quoteTable(table)} ($columnExpression) values ($valuesExpression)")
        // The block is expected to bind each row's parameters and add it to the batch before
        // executeBatch sends them together.
        addParamsBlock.invoke(query)
        query.executeBatch()
    }

    override fun runAddNotNullConstraint(con: Connection, database: Database, column: Column) {
        // language=SQL
        executeSql(
            con, """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            ALTER COLUMN ${quoteColumn(column)}
            SET NOT NULL;
        """.trimIndent()
        )
    }

}
