/*
 * Asks the controller's strategy to skip its preconditions for the given market.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

suspend fun skipPreconditions(
    market: Market,
    controller: ZeroDTEClosingPutViewController
) {
    controller.strategy.skipPreConditions(market)
}
