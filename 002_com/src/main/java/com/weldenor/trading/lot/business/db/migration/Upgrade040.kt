/*
 * Makes execution.state required, relying on every row already having a state.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade040: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addNotNullConstraint("execution", "state")
    }
}
