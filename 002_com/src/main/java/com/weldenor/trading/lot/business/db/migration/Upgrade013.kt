/*
 * Lets generic_container reference an account_execution row through a nullable, indexed
 * account_execution_id column, using the table name set by Upgrade012.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade013 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("generic_container", "account_execution_id", Long::class)
        addForeignKey("generic_container", referencedTable = "account_execution", columns = mapOf("account_execution_id" to "id"))
        createIndex("generic_container", columns = listOf("account_execution_id"))
    }
}
