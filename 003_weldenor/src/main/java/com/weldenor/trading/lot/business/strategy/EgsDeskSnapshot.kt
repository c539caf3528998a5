package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

/**
 * Immutable capture of the strategy-relevant desk: positions, open orders and the active states of
 * those orders.
 */
data class EgsDeskSnapshot(
    val positions: List<EgsTwsPosition>,
    val openOrders: List<EgsTwsOrder>,
    /** active state of each open order, by order key */
    val openOrderStates: Map<String, OrderState.Active>,
)
