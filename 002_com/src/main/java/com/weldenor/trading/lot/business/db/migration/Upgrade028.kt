/*
 * Adds a required boolean "archived" flag to "trade" and "strategy", marking every existing row as
 * not archived.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade028: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<Boolean>(
            tableName = "trade",
            columnName = "archived",
        )
        addColumn<Boolean>(
            tableName = "strategy",
            columnName = "archived",
        )
        // Both backfills run before either not-null constraint, so no existing row is still null
        // when the constraints apply.
        custom {
            it.createQuery("""UPDATE "trade" SET "archived" = false""")
                .executeUpdate()
        }
        custom {
            it.createQuery("""UPDATE "strategy" SET "archived" = false""")
                .executeUpdate()
        }

        addNotNullConstraint("trade", "archived")
        addNotNullConstraint("strategy", "archived")
    }
}
