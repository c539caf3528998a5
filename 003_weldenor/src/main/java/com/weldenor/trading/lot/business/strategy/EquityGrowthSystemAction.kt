/*
 * Models the three actions a strategy row can request: cancel an order, close an asset's position,
 * or open one.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

sealed interface EquityGrowthSystemAction {

    data class Cancel(val orderId: Int, val size: XBigNum) : EquityGrowthSystemAction

    data class Close(val assetKey: String, val size: XBigNum) : EquityGrowthSystemAction

    /**
     * limitPrice is nullable, so an open may carry no limit price.
     */
    data class Open(
        val assetKey: String,
        val size: XBigNum,
        val type: TitanOrderType,
        val limitPrice: XBigNum?,
        val resolveOpenPrice: Boolean,
        val strategyId: Int,
    ) : EquityGrowthSystemAction
}
