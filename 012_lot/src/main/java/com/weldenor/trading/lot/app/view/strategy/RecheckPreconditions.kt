package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

/**
 * Re-runs strategy preconditions with [market].
 */
internal suspend fun FourDTEController.recheckPreconditions(market: Market) {
    // The market is passed on unchanged; no view state is touched here.
    strategy.checkPreConditions(market)
}
