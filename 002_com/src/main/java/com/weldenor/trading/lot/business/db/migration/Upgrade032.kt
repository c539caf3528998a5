/*
 * Makes trade.strategy_id and execution.trade_id required; this fails if any existing row holds
 * null.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade032: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addNotNullConstraint("trade", "strategy_id")
        addNotNullConstraint("execution", "trade_id")
    }
}
