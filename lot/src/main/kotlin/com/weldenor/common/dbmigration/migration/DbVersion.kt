package com.weldenor.common.dbmigration.migration

import com.weldenor.common.dbmigration.dialect.HyperSqlDbDialect
import com.weldenor.common.dbmigration.dialect.PostgresqlDialect
import com.weldenor.common.dbmigration.dialect.SqlDatabaseDialect
import com.weldenor.common.dbmigration.dialect.TypeRegistry
import org.sql2o.Connection
import org.sql2o.quirks.NoQuirks
import javax.sql.DataSource

/**
 * Reads the schema version from table "dbversion"; a database without that table gets it, holding
 * version 0.
 */
fun Connection.fetchCurrentDatabaseVersion(): Int {
    // A first run starts at version 0, so every upgrade applies.
    if (!checkIfTableExists("dbversion")) {
        createNewDbVersionTable()
    }
    // The table holds the row inserted when it was created; without a row the scalar is null and
    // !! throws.
    return createQuery("SELECT \"version\" FROM \"dbversion\"")
        .executeScalar(Int::class.java)!!
}

/**
 * The name is matched as given, so it must be stored in exactly this (lower) case, as the quoted
 * DDL creates it.
 */
fun Connection.checkIfTableExists(tableName: String): Boolean =
    jdbcConnection.metaData.getTables(null, null, tableName, arrayOf("TABLE")).use { it.next() }

fun Connection.createNewDbVersionTable() {
    // Quoted names keep their lower case, which checkIfTableExists relies on.
    createQuery("CREATE TABLE \"dbversion\" (\"version\" INTEGER NOT NULL PRIMARY KEY)").executeUpdate()
    createQuery("INSERT INTO \"dbversion\" (\"version\") VALUES (0)").executeUpdate()
}

/**
 * The table holds a single row, so the update needs no WHERE clause.
 */
fun Connection.updateDbVersionTable(version: Int) {
    createQuery("UPDATE \"dbversion\" SET \"version\" = :version")
        .addParameter("version", version)
        .executeUpdate()
}

/**
 * Picks the dialect from the product name of the database; only PostgreSQL and HSQLDB are
 * supported. The registry's mappings are consulted before the dialect's own.
 */
fun DataSource.findDatabaseDialect(typeRegistry: TypeRegistry = TypeRegistry()): SqlDatabaseDialect {
    // The connection is closed again as soon as the product name is read.
    val databaseProductName = connection.use { it.metaData.databaseProductName }
    val dialect = when (databaseProductName) {
        "PostgreSQL" -> PostgresqlDialect()
        "HSQL Database Engine" -> HyperSqlDbDialect()
        else -> throw NotImplementedError("Unknown database: $databaseProductName")
    }
    // Set after construction, so every supported dialect gets the same registry.
    dialect.typeRegistry = typeRegistry
    return dialect
}

/**
 * sql2o settings for schema upgrades: statements do not ask for generated keys. HSQLDB answers a
 * DDL statement's key request with a closed cursor once another database has been opened in the
 * same JVM, which made sql2o's executeUpdate fail.
 */
object MigrationQuirks : NoQuirks() {
    override fun returnGeneratedKeysByDefault(): Boolean = false
}
