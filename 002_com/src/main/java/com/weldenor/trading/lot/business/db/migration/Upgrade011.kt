/*
 * Adds a required enabled flag to cron_job.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade011 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("cron_job", "enabled", Boolean::class)
        // Sets every existing row to TRUE first, since the not-null constraint would otherwise
        // fail on nulls.
        custom { connection ->
            connection.createQuery("UPDATE \"cron_job\" SET \"enabled\" = TRUE")
                .executeUpdate()
        }
        addNotNullConstraint("cron_job", "enabled")
    }
}
