/*
 * Creates a workspace table, where each row has a required owning user, and lets each user point
 * at a default workspace.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade009 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("workspace") {
            primaryKeyColumn()
            versionColumn()
            column("caption", String::class)
            column("content", String::class)
            column("user_id", Long::class, notNull = true)
            foreignKey(referencedTable = "user", columns = mapOf("user_id" to "id"))
        }
        // Added only after workspace exists, because its foreign key references that table; the
        // two tables then reference each other.
        addColumn("user", "default_workspace_id", Long::class)
        addForeignKey("user", referencedTable = "workspace", columns = mapOf("default_workspace_id" to "id"))
    }
}
