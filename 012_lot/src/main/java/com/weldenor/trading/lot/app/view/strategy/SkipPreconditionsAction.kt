/*
 * When invoked, asks the controller's strategy to skip the precondition checks for this market.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

internal class SkipPreconditionsAction(
    private val market: Market,
    private val controller: FourtyFiveDTEController,
) {
    suspend fun invoke() {
        controller.strategy.skipPreConditions(market)
    }
}
