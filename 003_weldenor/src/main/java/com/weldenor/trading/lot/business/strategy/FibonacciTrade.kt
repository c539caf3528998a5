/*
 * Immutable record of a trade on a contract: start and end prices, three level prices, size and
 * risk values, with direction derived from the two prices.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Direction

data class FibonacciTrade(
        val contract: Contract,
        val startPrice: XBigNum,
        val endPrice: XBigNum,

        val maxRisk: XBigNum,

        val lvl50: XBigNum,
        val lvl61: XBigNum,
        val lvl75: XBigNum,

        val size: XBigNum,
        val risk: XBigNum
) {
    val direction: Direction get() {
        // Only a start strictly below the end gives LONG (100 to 120); equal prices or a falling
        // move (120 to 100) give SHORT.
        return if (startPrice.compareTo(endPrice) < 0) Direction.LONG else Direction.SHORT
    }
}
