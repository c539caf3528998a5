/*
 * A net stock position: symbol, asset key and summed size.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

data class TitanTwsPosition(val symbol: String, val assetKey: String, val size: XBigNum)
