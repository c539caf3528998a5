package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

/**
 * Skips strategy preconditions with [market].
 */
internal suspend fun FourDTEController.skipPreconditions(market: Market) {
    // The market is passed on unchanged; no view state is touched here.
    strategy.skipPreConditions(market)
}
