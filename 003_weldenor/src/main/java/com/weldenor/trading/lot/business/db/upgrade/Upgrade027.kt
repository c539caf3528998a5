package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

/**
 * Kennzeichnung des Accounts als Demo-Account.
 *
 * Die Migration füllt das neue Feld aus dem bestehenden accountNbr-Feld nach:
 * Accountnummern mit dem Präfix 'D' gelten als Demo-Account.
 */
class Upgrade027 : AbstractDatabaseUpgrade() {

    /**
     * Adds the demo flag to accounts and fills it from the account number.
     */
    override fun buildCommands() {
        addColumn(TABLE_ACCOUNT, COLUMN_DEMO, Boolean::class, false)

        // A null account number matches neither LIKE nor its negation, so CASE falls to ELSE and
        // such accounts become false.
        custom { con ->
            con.createQuery(
                """UPDATE "$TABLE_ACCOUNT" SET "$COLUMN_DEMO" = CASE WHEN "$COLUMN_ACCOUNT_NBR" LIKE 'D%' THEN true ELSE false END WHERE "$COLUMN_DEMO" IS NULL"""
            ).executeUpdate()
        }

        // Runs after the backfill, so no null remains when the constraint is added.
        addNotNullConstraint(TABLE_ACCOUNT, COLUMN_DEMO)
    }

}
