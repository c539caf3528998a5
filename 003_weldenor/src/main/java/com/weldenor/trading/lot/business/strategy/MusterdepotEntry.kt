/*
 * Value record of asset key, symbol, position and change.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

data class MusterdepotEntry(val assetKey: String, val symbol: String, val position: XBigNum, val change: XBigNum)
