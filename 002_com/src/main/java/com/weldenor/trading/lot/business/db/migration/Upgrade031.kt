/*
 * Adds text-typed commission, net and multiplier columns to "execution" and multiplier to
 * "account_execution", backfills them, then makes all four required.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade031: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<String>(
            tableName = "execution",
            columnName = "commission",
        )

        addColumn<String>(
            tableName = "execution",
            columnName = "net",
        )

        addColumn<String>(
            tableName = "account_execution",
            columnName = "multiplier",
        )

        addColumn<String>(
            tableName = "execution",
            columnName = "multiplier",
        )

        // Every existing account execution gets the multiplier '1'.
        custom {
            it.createQuery("""UPDATE "account_execution" SET "multiplier" = '1'""")
                .executeUpdate()
        }
        // One update sets net and commission to '0' and multiplier to '1' on every execution row.
        custom {
            it.createQuery("""UPDATE "execution" SET "net" = '0', "commission" = '0', "multiplier" = '1'""")
                .executeUpdate()
        }

        // These constraints come only after both backfills; an earlier constraint would fail on
        // the null rows.
        addNotNullConstraint("account_execution", "multiplier")
        addNotNullConstraint("execution", "multiplier")
        addNotNullConstraint("execution", "commission")
        addNotNullConstraint("execution", "net")
    }
}
