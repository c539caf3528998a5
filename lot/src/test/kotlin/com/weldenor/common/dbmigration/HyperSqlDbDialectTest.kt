/*
 * Checks the CREATE TABLE text that the HSQLDB dialect builds for a table with a uuid key and a
 * decimal column. executeSql is replaced with a recorder, so the test sees each statement's exact
 * text and order.
 */
package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.command.AddTableCommand
import com.weldenor.common.dbmigration.dialect.HyperSqlDbDialect
import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.trading.common.bignum.XBigNum
import org.sql2o.Sql2o
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.uuid.Uuid

class HyperSqlDbDialectTest {

    @Test
    fun `table with a uuid and a decimal column`() {
        val statements = mutableListOf<String>()
        val dialect = HyperSqlDbDialect().apply {
            typeRegistry = TestDatabases.typeRegistry()
            // Every statement the dialect hands to executeSql is appended here, in call order.
            executeSql = { sql -> statements.add(sql) }
        }
        val table = DslTable(tableName = "Price").apply {
            column("uuid", Uuid::class, true)
            column("price", Datatype(XBigNum::class, 50, 10))
            primaryKey(columns = listOf("uuid"))
        }
        // An in-memory HSQLDB connection is opened because execute takes one.
        Sql2o("jdbc:hsqldb:mem:dialect", "SA", "").open().use { con ->
            dialect.execute(con, Database(dialect), AddTableCommand(table, false))
        }
        // Names come out lowercased and quoted. The uuid column, declared with true, becomes
        // VARCHAR(36) NOT NULL. XBigNum with 50 and 10 becomes NUMERIC(50,10), and the key is
        // named pk_ plus the table name.
        assertEquals(
            listOf(
                "CREATE TABLE \"price\"\n(\n" +
                    "    \"uuid\" VARCHAR(36) NOT NULL,\n" +
                    "    \"price\" NUMERIC(50,10),\n" +
                    "    CONSTRAINT \"pk_price\" PRIMARY KEY (\"uuid\")\n" +
                    ");"
            ),
            statements
        )
    }
}
