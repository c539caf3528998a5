/*
 * Adds a date-only "report_date" column, typed as kotlinx LocalDate, to both "account_execution"
 * and "execution", with no backfill.
 */
package com.weldenor.trading.lot.business.db.migration

import kotlinx.datetime.LocalDate

class Upgrade037: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addColumn<LocalDate>(
            tableName = "account_execution",
            columnName = "report_date",
        )
        addColumn<LocalDate>(
            tableName = "execution",
            columnName = "report_date",
        )
    }
}
