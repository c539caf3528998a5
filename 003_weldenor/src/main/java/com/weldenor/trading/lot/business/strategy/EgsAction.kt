/*
 * Models three trading actions as a sealed set, so an exhaustive `when` must handle Open, Cancel
 * and Close.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

sealed interface EgsAction {

    data class Open(
        val assetKey: String,
        val size: XBigNum,
        val type: EgsOrderType,
        val limitPrice: XBigNum?,
        val resolveOpenPrice: Boolean,
        val strategyId: Int?,
    ) : EgsAction

    /**
     * Targets an order by id, not by asset key.
     */
    data class Cancel(
        val orderId: String,
        val size: XBigNum,
    ) : EgsAction

    /**
     * Unlike Open, strategyId defaults to null here.
     */
    data class Close(
        val assetKey: String,
        val size: XBigNum,
        /**
         * Стратегия, чью позицию закрываем; `null` — позиция не привязана к стратегии.
         */
        val strategyId: Int? = null,
    ) : EgsAction
}
