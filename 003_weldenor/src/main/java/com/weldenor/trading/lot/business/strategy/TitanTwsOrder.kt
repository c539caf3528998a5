/*
 * An open order reduced to its symbol, asset key, size, type and limit price.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

data class TitanTwsOrder(val orderId: Int, val symbol: String, val assetKey: String, val size: XBigNum, val type: TitanOrderType? = null, val limitPrice: XBigNum? = null)
