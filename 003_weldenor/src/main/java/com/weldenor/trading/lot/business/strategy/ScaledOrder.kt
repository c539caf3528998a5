package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

/**
 * An order for one asset with its quantity in [size].
 *  - [limitPrice] is null when the order carries no limit price.
 */
internal data class ScaledOrder(
    val assetKey: String,
    val type: EgsOrderType,
    val limitPrice: XBigNum?,
    val size: XBigNum,
    val strategyId: Int?
)
