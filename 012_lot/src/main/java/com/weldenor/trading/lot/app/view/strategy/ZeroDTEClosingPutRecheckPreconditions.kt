/*
 * Asks the controller's strategy to check its preconditions again against the given market.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

suspend fun recheckPreconditions(
    market: Market,
    controller: ZeroDTEClosingPutViewController
) {
    controller.strategy.checkPreConditions(market)
}
