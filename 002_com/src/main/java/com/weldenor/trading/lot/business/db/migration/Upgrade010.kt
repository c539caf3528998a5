/*
 * Creates a cron_job table owned by a user and adds an indexed, nullable cron_job_id reference
 * from generic_container.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade010 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("cron_job") {
            primaryKeyColumn()
            versionColumn()
            column("caption", String::class, notNull = true)
            column("cron_pattern", String::class, notNull = true)
            column("description", String::class)
            column("user_id", Long::class, notNull = true)
            // caption, cron_pattern, type and user_id are required, while description may be null.
            column("type", String::class, notNull = true)
            foreignKey(referencedTable = "user", columns = mapOf("user_id" to "id"))
        }
        addColumn("generic_container", "cron_job_id", Long::class)
        addForeignKey("generic_container", referencedTable = "cron_job", columns = mapOf("cron_job_id" to "id"))
        createIndex("generic_container", columns = listOf("cron_job_id"))
        // These two indexes cover user.default_workspace_id and workspace.user_id, which
        // Upgrade009 created without indexes.
        createIndex("user", columns = listOf("default_workspace_id"))
        createIndex("workspace", columns = listOf("user_id"))
    }
}
