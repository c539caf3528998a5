/*
 * Adds a text "state" column to "execution" and sets it to '0' on every existing row.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade039: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<String>(
            tableName = "execution",
            columnName = "state",
        )

        // The not-null constraint on state is added in a separate upgrade.
        custom {
            it.createQuery("""UPDATE "execution" SET "state" = '0'""")
                .executeUpdate()
        }
    }
}
