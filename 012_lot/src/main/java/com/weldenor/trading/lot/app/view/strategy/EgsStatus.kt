package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

/** Latest progress / outcome message shown to the user during the EGS flow. */
sealed interface EgsStatus {
    data object LoadingMusterdepot : EgsStatus

    data class MusterdepotLoaded(val positionCount: Int) : EgsStatus

    data object LoadingPositions : EgsStatus

    /**
     * Counts orders and distinct assets separately, since one asset may yield several orders.
     */
    data class OrdersComputed(val orderCount: Int, val assetCount: Int) : EgsStatus

    /**
     * Wraps a strategy engine message so it shares this status slot.
     */
    data class Strategy(val message: StrategyMessage) : EgsStatus
}
