/*
 * Extension that passes the market to the controller's strategy to skip its preconditions.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

suspend fun ZeroDTEOpeningPut21Controller.skipPreconditions(market: Market) {
    strategy.skipPreConditions(market)
}
