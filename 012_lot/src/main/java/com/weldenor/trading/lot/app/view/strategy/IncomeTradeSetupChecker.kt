package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

/**
 * Run the strategy's setup check for the given market at the
 * currently selected premium.
 */
internal class IncomeTradeSetupChecker(
    private val market: Market,
    private val controller: IncomeTradeController
) {

    suspend fun check() {
        // Reads the premium once at call time; a later selection change does not affect this
        // check.
        val praemie = controller.state.value.praemie
        controller.strategy.checkSetup(market, praemie)
    }
}
