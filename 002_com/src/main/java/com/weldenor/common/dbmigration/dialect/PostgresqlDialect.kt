/*
 * Adapts the generic SQL migration dialect to PostgreSQL by turning column datatypes into
 * PostgreSQL type names, cutting generated column and unique-key names short, and building the
 * ALTER statements that drop NOT NULL or rename primary keys, foreign keys and indexes. Each of
 * these statement methods formats one SQL string with the inherited quote helpers and passes it to
 * executeSql on the connection it was given.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.ForeignKey
import com.weldenor.common.dbmigration.meta.Index
import com.weldenor.common.dbmigration.meta.PrimaryKey
import com.weldenor.trading.common.bignum.XBigNum
import java.sql.Blob
import java.time.Instant
import java.time.ZonedDateTime
import java.util.UUID
import org.sql2o.Connection

class PostgresqlDialect : SqlDatabaseDialect() {

    /**
     * PostgreSQL's built-in default schema.
     */
    override val defaultSchemaName: String = "public"

    override fun mapToSqlType(datatype: Datatype): String {
        // Types registered in typeRegistry take precedence, and the built-in mapping below is used
        // only when it returns null; a class that neither side knows ends in
        // IllegalStateException.
        typeRegistry.mapToSql(datatype)?.let { return it }
        return when (datatype.clazz) {
            Boolean::class -> "BOOL"
            Int::class -> "INT"
            Long::class -> "BIGINT"
            // The length is optional: a datatype with length 50 gives VARCHAR(50), and one without
            // a length gives plain VARCHAR.
            String::class -> "VARCHAR" + (if (datatype.length != null) "(" + datatype.length + ")" else "")
            ByteArray::class -> "BYTEA"
            // Blob values map to OID, PostgreSQL's large-object reference, while ByteArray is
            // stored inline as BYTEA.
            Blob::class -> "OID"
            // java.time.Instant, kotlin.time.Instant and ZonedDateTime all map to the
            // time-zone-aware TIMESTAMPTZ.
            Instant::class -> "TIMESTAMPTZ"
            kotlin.time.Instant::class -> "TIMESTAMPTZ"
            kotlinx.datetime.LocalTime::class -> "TIME"
            java.time.LocalDate::class -> "DATE"
            kotlinx.datetime.LocalDate::class -> "DATE"
            ZonedDateTime::class -> "TIMESTAMPTZ"
            XBigNum::class -> "NUMERIC"
            UUID::class -> "UUID"
            else -> throw IllegalStateException("Nicht unterstützter Datentyp für PostgresqlDialect: $datatype")
        }
    }

    /**
     * Postgres unterstützt Namen von maximal 63 Zeichen lang
     */
    override fun nameColumn(column: Column) =
        super.nameColumn(column).shortenString()

    /**
     * Postgres unterstützt Namen von maximal 63 Zeichen lang
     */
    override fun nameUniqueKey(uniqueKeyName: String) =
        super.nameUniqueKey(uniqueKeyName).shortenString()

    /**
     * Kürzt den Namen auf höchstens 62 Zeichen.
     */
    private fun String.shortenString() =
        take(62)


    /**
     * Only the NOT NULL flag is dropped, and the column's type and stored data stay as they are.
     */
    override fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column) {
        val sql = """
            ALTER TABLE ${quoteTable(column.table.tableName)}
            ALTER COLUMN ${quoteColumn(column)}
            DROP NOT NULL;
        """.trimIndent()
        executeSql(con, sql)
    }

    /**
     * Renames the constraint in place through ALTER TABLE, taking the old name from primaryKey and
     * the new one from primaryKeyName.
     */
    override fun runRenamePrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey, primaryKeyName: String) {
        val sql = """
            ALTER TABLE ${quoteTable(primaryKey.table.tableName)}
            RENAME CONSTRAINT ${quotePrimaryKey(primaryKey.primaryKeyName)} to ${quotePrimaryKey(primaryKeyName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    /**
     * Same pattern as the primary-key rename: the old name comes from foreignKey and the new one
     * from foreignKeyName, both quoted as foreign-key names.
     */
    override fun runRenameForeignKey(
        con: Connection,
        database: Database,
        foreignKey: ForeignKey,
        foreignKeyName: String
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(foreignKey.table.tableName)}
            RENAME CONSTRAINT ${quoteForeignKey(foreignKey.foreignKeyName)} to ${quoteForeignKey(foreignKeyName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    /**
     * ALTER INDEX takes no table name, so the index is found by its quoted name alone.
     */
    override fun renameIndex(con: Connection, database: Database, index: Index, indexName: String) {
        val sql = """
            ALTER INDEX ${quoteIndex(index.indexName)} RENAME TO ${quoteIndex(indexName)};
        """.trimIndent()
        executeSql(con, sql)
    }

}
