/*
 * A closed set of strategy actions, so a when over TitanAction can be exhaustive without an else
 * branch.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

sealed interface TitanAction {
    /**
     * limitPrice is nullable, unlike size and the other fields.
     */
    data class Open(
        val assetKey: String,
        val size: XBigNum,
        val type: TitanOrderType,
        val limitPrice: XBigNum?,
        val resolveOpenPrice: Boolean,
        val strategyId: Int,
    ) : TitanAction

    data class Close(
        val assetKey: String,
        val size: XBigNum,
    ) : TitanAction

    /**
     * Cancel refers to orders by Int id rather than by asset.
     */
    data class Cancel(
        val orderIds: List<Int>,
    ) : TitanAction
}
