/*
 * Migrates the strategy, execution, generic_container and generic_value tables from numeric id
 * keys to UUID keys. It then adds account, trade, part and step tables and links executions to
 * them. Each existing row gets a random UUID. The two numeric references, generic_container to
 * strategy and generic_value to generic_container, are rewritten to the referenced row's UUID by
 * correlated updates before the old id columns are dropped. The commands are listed in dependency
 * order: a column is filled before it is constrained, references are translated while the old ids
 * still exist, and primary keys come before the foreign keys and tables that point at them.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.sql2o.Connection

@OptIn(ExperimentalUuidApi::class)
class Upgrade007 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        // The uuid columns start without a NOT NULL constraint because existing rows have no value
        // for them yet.
        addColumn("strategy", "uuid", Uuid::class)
        addColumn("execution", "uuid", Uuid::class)
        addColumn("generic_container", "uuid", Uuid::class)
        addColumn("generic_value", "uuid", Uuid::class)
        // Fill the new uuid column for every existing row before it becomes NOT NULL
        custom { con: Connection ->
            listOf("strategy", "execution", "generic_container", "generic_value").forEach { table ->
                con.createQuery("SELECT \"id\" FROM \"$table\" WHERE \"uuid\" IS NULL")
                    .executeScalarList(Long::class.java)
                    .forEach { id ->
                        con.createQuery("UPDATE \"$table\" SET \"uuid\" = :uuid WHERE \"id\" = :id")
                            .addParameter("uuid", Uuid.random().toString())
                            .addParameter("id", id)
                            .executeUpdate()
                    }
            }
        }
        addNotNullConstraint("strategy", "uuid")
        addNotNullConstraint("execution", "uuid")
        addNotNullConstraint("generic_container", "uuid")
        addNotNullConstraint("generic_value", "uuid")

        addColumn("generic_container", "strategy_uuid", Uuid::class)
        // Copies each container's strategy reference from the numeric id to that strategy's uuid.
        // Rows with a null strategy_id are skipped and keep a null strategy_uuid. A strategy_id
        // that matches no strategy row makes the subquery return null. This must run while
        // strategy.id still exists.
        custom { con: Connection ->
            con.createQuery(
                "UPDATE \"generic_container\"\n" +
                    "SET \"strategy_uuid\" = (SELECT s.\"uuid\" FROM \"strategy\" s WHERE s.\"id\" = \"generic_container\".\"strategy_id\")\n" +
                    "WHERE \"strategy_id\" IS NOT NULL"
            ).executeUpdate()
        }
        // Dropping the old column and renaming the new one keeps the name strategy_id, but the
        // column now holds a UUID.
        dropColumn("generic_container", "strategy_id")
        renameColumn("generic_container", "strategy_uuid", "strategy_id")

        addColumn("generic_value", "container_uuid", Uuid::class)
        // Same translation for values and their containers. It reads generic_container.id, so it
        // must come before that column is dropped below.
        custom { con: Connection ->
            con.createQuery(
                "UPDATE \"generic_value\"\n" +
                    "SET \"container_uuid\" = (SELECT gc.\"uuid\" FROM \"generic_container\" gc WHERE gc.\"id\" = \"generic_value\".\"container_id\")\n" +
                    "WHERE \"container_id\" IS NOT NULL"
            ).executeUpdate()
        }
        dropColumn("generic_value", "container_id")
        renameColumn("generic_value", "container_uuid", "container_id")

        // The id columns can only go after both reference translations above have read them.
        dropColumn("strategy", "id")
        dropColumn("execution", "id")
        dropColumn("generic_container", "id")
        dropColumn("generic_value", "id")

        // Each row has a distinct random UUID from the fill step, so the new primary keys can be
        // built over existing data.
        addPrimaryKey("strategy", columns = listOf("uuid"))
        addPrimaryKey("execution", columns = listOf("uuid"))
        addPrimaryKey("generic_container", columns = listOf("uuid"))
        addPrimaryKey("generic_value", columns = listOf("uuid"))

        // The foreign keys come after the primary keys on the referenced uuid columns. The extra
        // indexes cover lookups by the referencing column.
        addForeignKey("generic_container", referencedTable = "strategy", columns = mapOf("strategy_id" to "uuid"))
        createIndex("generic_container", columns = listOf("strategy_id"))
        addForeignKey("generic_value", referencedTable = "generic_container", columns = mapOf("container_id" to "uuid"))
        createIndex("generic_value", columns = listOf("container_id"))

        // Account is created before trade because trade has a foreign key to it.
        addTable("account") { table: DslTable ->
            table.column("uuid", Uuid::class, true)
            table.column("version", Long::class, true)
            table.column("name", String::class, true)
            table.column("description", String::class)
            table.primaryKey(columns = listOf("uuid"))
        }
        // Trade references both strategy and account, and part and step below reference trade, so
        // it must exist before them.
        addTable("trade") { table: DslTable ->
            table.column("uuid", Uuid::class, true)
            table.column("version", Long::class, true)
            table.column("name", String::class, true)
            table.column("description", String::class)
            table.column("strategy_id", Uuid::class)
            table.column("account_id", Uuid::class)
            table.primaryKey(columns = listOf("uuid"))
            table.foreignKey(referencedTable = "strategy", columns = mapOf("strategy_id" to "uuid"))
            table.foreignKey(referencedTable = "account", columns = mapOf("account_id" to "uuid"))
        }
        addTable("part") { table: DslTable ->
            table.column("uuid", Uuid::class, true)
            table.column("version", Long::class, true)
            table.column("name", String::class, true)
            table.column("description", String::class)
            table.column("trade_id", Uuid::class)
            table.primaryKey(columns = listOf("uuid"))
            table.foreignKey(referencedTable = "trade", columns = mapOf("trade_id" to "uuid"))
        }
        addTable("step") { table: DslTable ->
            table.column("uuid", Uuid::class, true)
            table.column("version", Long::class, true)
            table.column("name", String::class, true)
            table.column("description", String::class)
            table.column("trade_id", Uuid::class)
            table.primaryKey(columns = listOf("uuid"))
            table.foreignKey(referencedTable = "trade", columns = mapOf("trade_id" to "uuid"))
        }

        // Execution gains trade, part and step references only after those tables exist, since
        // each column gets a foreign key to one of them.
        addColumn("execution", "trade_id", Uuid::class)
        addColumn("execution", "part_id", Uuid::class)
        addColumn("execution", "step_id", Uuid::class)
        addForeignKey("execution", referencedTable = "trade", columns = mapOf("trade_id" to "uuid"))
        addForeignKey("execution", referencedTable = "part", columns = mapOf("part_id" to "uuid"))
        addForeignKey("execution", referencedTable = "step", columns = mapOf("step_id" to "uuid"))
        createIndex("execution", columns = listOf("trade_id"))
        createIndex("execution", columns = listOf("part_id"))
        createIndex("execution", columns = listOf("step_id"))
    }
}
