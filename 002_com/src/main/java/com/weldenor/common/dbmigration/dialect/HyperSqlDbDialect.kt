/*
 * Adapts the generic SQL migration dialect to HyperSQL by turning column datatypes into HyperSQL
 * type names and by building the DDL that renames or alters columns, constraints and indexes. Each
 * run method builds one statement from names quoted by the base dialect's helpers and executes it
 * on the given sql2o connection. Type mapping asks the shared type registry first and uses its own
 * table only when the registry returns null. Foreign key creation is handed back to the base class
 * with deferrability forced off.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.ForeignKey
import com.weldenor.common.dbmigration.meta.Index
import com.weldenor.common.dbmigration.meta.PrimaryKey
import com.weldenor.common.dbmigration.meta.Table
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.sql2o.Connection
import kotlin.time.Instant

class HyperSqlDbDialect : SqlDatabaseDialect() {

    override fun mapToSqlType(datatype: Datatype): String {
        // The registry takes precedence, so a mapping registered there overrides every built-in
        // case below, including the standard Kotlin types.
        typeRegistry.mapToSql(datatype)?.let { return it }
        return when (datatype.clazz) {
            Long::class -> "BIGINT"
            Int::class -> "INTEGER"
            // Example: a length of 50 gives VARCHAR(50), while no length gives the unbounded
            // LONGVARCHAR.
            String::class -> if (datatype.length != null) {
                "VARCHAR(${datatype.length})"
            } else {
                "LONGVARCHAR"
            }

            // Example: length 18 with precision 6 gives DECIMAL(18,6). A length without a
            // precision fails the require with IllegalArgumentException. No length at all gives
            // plain DECIMAL.
            XBigNum::class -> if (datatype.length != null) {
                require(datatype.precision != null) { "Datentyp $datatype fehlt die precision-Angabe" }
                "DECIMAL(${datatype.length},${datatype.precision})"
            } else {
                "DECIMAL"
            }

            Boolean::class -> "BOOLEAN"
            LocalDate::class -> "DATE"
            LocalTime::class -> "TIME"
            // Any class not listed here and unknown to the registry reaches the else branch, where
            // error throws IllegalStateException.
            Instant::class -> "TIMESTAMP WITH TIME ZONE"
            else -> error("Nicht unterstützter Datentyp für HyperSqlDbDialect: $datatype")
        }
    }

    /**
     * The table name is taken from the column's own table, so the column must already belong to
     * one.
     */
    override fun runRenameColumn(con: Connection, database: Database, column: Column, newColumnName: String) {
        //language=sql
        val sql = """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            ALTER COLUMN ${quoteColumn(column)} RENAME TO ${quoteColumn(newColumnName)};
        """.trimIndent()
        con.executeSql(sql)

    }

    /**
     * HyperSQL takes SET DATA TYPE where the generic dialect writes TYPE.
     */
    override fun runModifyColumnType(con: Connection, database: Database, column: Column, datatype: Datatype) {
        //language=sql
        val sql = """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            ALTER COLUMN ${quoteColumn(column)} SET DATA TYPE ${mapToSqlType(datatype)};
        """.trimIndent()
        con.executeSql(sql)
    }

    // Foreign keys are always created as non-deferrable here.
    override fun runAddForeignKey(
        con: Connection,
        database: Database,
        table: Table,
        foreignKeyName: String,
        columnMappings: Map<Column, Column>,
        deferrable: Boolean,
    ) {
        // Whatever the caller passes as deferrable, false is what reaches the base implementation.
        super.runAddForeignKey(con, database, table, foreignKeyName, columnMappings, false)
    }

    /**
     * SET NULL makes the column nullable again. It drops only the NOT NULL rule and leaves stored
     * values untouched.
     */
    override fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column) {
        //language=sql
        val sql = """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            ALTER COLUMN ${quoteColumn(column)}
            SET NULL;
        """.trimIndent()
        con.executeSql(sql)
    }

    /**
     * ALTER CONSTRAINT names no table, so the constraint is located by its quoted name alone.
     */
    override fun runRenamePrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey, primaryKeyName: String) {
        //language=sql
        val sql = """
            ALTER CONSTRAINT ${quotePrimaryKey(primaryKey.primaryKeyName)} RENAME TO ${quotePrimaryKey(primaryKeyName)};
        """.trimIndent()
        con.executeSql(sql)
    }

    /**
     * Uses the same statement form as the primary key rename, but quotes names with the foreign
     * key helper.
     */
    override fun runRenameForeignKey(con: Connection, database: Database, foreignKey: ForeignKey, foreignKeyName: String) {
        //language=sql
        val sql = """
            ALTER CONSTRAINT ${quoteForeignKey(foreignKey.foreignKeyName)} RENAME TO ${quoteForeignKey(foreignKeyName)};
        """.trimIndent()
        con.executeSql(sql)
    }

    /**
     * Like the constraint renames, this names only the index and not its table.
     */
    override fun renameIndex(con: Connection, database: Database, index: Index, indexName: String) {
        //language=sql
        val sql = """
            ALTER INDEX ${quoteIndex(index.indexName)} RENAME TO ${quoteIndex(indexName)};
        """.trimIndent()
        con.executeSql(sql)
    }

    /**
     * Upper-case PUBLIC is the default schema name in HyperSQL.
     */
    override val defaultSchemaName: String
        get() = "PUBLIC"

}
