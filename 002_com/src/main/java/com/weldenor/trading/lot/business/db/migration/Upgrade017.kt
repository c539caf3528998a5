/*
 * Makes strategy and trade rows belong to a user. It adds user_id columns, fills them, then makes
 * them required and adds indexed foreign keys to user.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade017 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addColumn("strategy", "user_id", Long::class)
        addColumn("trade", "user_id", Long::class)
        // Each existing row is given the user with the lowest id; for example, users 3 and 7 give
        // 3. This backfill must run before the not-null constraints.
        custom { connection ->
            connection.createQuery("UPDATE \"strategy\" SET \"user_id\" = (SELECT min(\"id\") FROM \"user\")")
                .executeUpdate()
        }
        custom { connection ->
            connection.createQuery("UPDATE \"trade\" SET \"user_id\" = (SELECT min(\"id\") FROM \"user\")")
                .executeUpdate()
        }
        addNotNullConstraint("strategy", "user_id")
        addNotNullConstraint("trade", "user_id")
        // The foreign keys come after the backfill, so existing rows already hold a user id.
        addForeignKey("strategy", referencedTable = "user", columns = mapOf("user_id" to "id"))
        addForeignKey("trade", referencedTable = "user", columns = mapOf("user_id" to "id"))
        createIndex("strategy", columns = listOf("user_id"))
        createIndex("trade", columns = listOf("user_id"))
    }
}
