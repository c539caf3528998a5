/*
 * Forwards a skip-preconditions request for the given market straight to the controller's
 * strategy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

internal suspend fun ZeroDTEOpeningPutIWMController.skipPreconditions(market: Market) {
    strategy.skipPreConditions(market)
}
