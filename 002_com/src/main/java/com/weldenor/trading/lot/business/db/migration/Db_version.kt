/*
 * Helper functions that keep the schema version in a one-row "dbversion" table and choose the SQL
 * dialect from the JDBC product name. The version table is created and set to 0 the first time it
 * is read.
 */
package com.weldenor.trading.lot.business.db.migration

import com.weldenor.common.dbmigration.dialect.HyperSqlDbDialect
import com.weldenor.common.dbmigration.dialect.PostgresqlDialect
import com.weldenor.common.dbmigration.dialect.SqlDatabaseDialect
import org.sql2o.Connection
import javax.sql.DataSource
import kotlin.NotImplementedError

fun fetchCurrentDatabaseVersion(con: Connection): Int {

    // check if the table exists
    if (!checkIfTableExists(con, "dbversion")) {
        // A new table starts at version 0, so every upgrade counts as missing.
        createNewDbVersionTable(con)
    }

    val sql = "SELECT \"version\" FROM \"dbversion\""
    val currentVersion = con
        .createQuery(sql)
        .executeScalar(Int::class.java)!!
    return currentVersion
}

fun checkIfTableExists(con: Connection, tableName: String): Boolean {

    val metaData = con.jdbcConnection.metaData

    val tables = metaData.getTables(null, null, tableName, arrayOf("TABLE"))
    tables.use {
        // Returns true if metadata reports at least one table matching the name.
        return it.next()
    }
}

fun createNewDbVersionTable(con: Connection) {

    val ddlStatement = "CREATE TABLE \"dbversion\" (\"version\" INTEGER NOT NULL PRIMARY KEY)"
    con.createQuery(ddlStatement).executeUpdate()
    val dmlStatement = "INSERT INTO \"dbversion\" (\"version\") VALUES (0)"
    con.createQuery(dmlStatement).executeUpdate()
}

fun updateDbVersionTable(con: Connection, version: Int) {

    // There is no WHERE clause, so this relies on the table holding a single row.
    val query = "UPDATE \"dbversion\" set \"version\" = :version"
    con.createQuery(query)
        .addParameter("version", version)
        .executeUpdate()
}

fun findDatabaseDialect(dataSource: DataSource): SqlDatabaseDialect {

    // A separate pooled connection is opened just to read the product name and is then closed.
    val databaseProductName = dataSource.connection.use { it.metaData.databaseProductName }
    // Any product other than PostgreSQL or HSQLDB throws NotImplementedError.
    return when (databaseProductName) {
        "PostgreSQL" -> PostgresqlDialect()
        "HSQL Database Engine" -> HyperSqlDbDialect()
        else -> throw NotImplementedError("Unknown database: $databaseProductName")
    }
}
