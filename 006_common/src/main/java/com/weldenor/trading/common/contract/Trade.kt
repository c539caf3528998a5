/*
 * Derives open positions and profit from a list of executions, where a positive size buys and a
 * negative size sells. The first read of positions or realizedProfit builds a lazy result that
 * walks each contract's executions in list order. That walk splits closing trades into realized
 * profit and carries the rest as a position with an average price. getUnrealizedProfit marks those
 * positions against caller-supplied prices, and getPnL adds both parts.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.bignum.XBigNum.Companion.ZERO
import kotlin.time.Instant

/**
 * Describes a trade built up by executions.
 *
 * From this an result the current positions and their profit (realized and unrealized) can be inferred.
 */

class Trade(
    val executions: List<Execution>
) {

    fun getPnL(priceProvider: (contract: Contract) -> XBigNum): XBigNum {
        return realizedProfit + getUnrealizedProfit(priceProvider)
    }

    fun getPnLInFutureCalculator(
        instantNow: Instant,
        instantInFuture: Instant,
        zinssatz: Double,
        priceNowProvider: (contract: Contract) -> XBigNum,
        volaOffset: XBigNum = ZERO
    ): (futureUnderlyingPrice: XBigNum) -> XBigNum {
        TODO()
    }

    val positions: List<Position>
        get() {
            return positionsWithRealizedProfit.positions
        }

    private val positionsWithRealizedProfit: PositionsWithRealizedProfit by lazy {
        // groupBy keeps contracts in order of first appearance, and each group keeps list order,
        // which the running size and value below depend on.
        val executionsGroupedByContract = executions.groupBy { it.contract }

        var realizedProfit = ZERO

        val position = executionsGroupedByContract.mapNotNull { (contract, executions) ->
            var realizedProfitPerContract = ZERO

            // Signed running cost: price times size plus commission, so buys add to it and sells
            // subtract from it.
            var valueOfAllBoughtShares = ZERO
            var size = ZERO
            for (execution in executions.filter { it.size != ZERO }) {
                require(execution.size != ZERO)
                val closingShort = execution.size > ZERO && size < ZERO
                val closingLong = execution.size < ZERO && size > ZERO

                @Suppress("ConvertTwoComparisonsToRangeCheck")
                if (closingShort) {
                    val sharesToClose = minOf(size.abs(), execution.size.abs())
                    // Cost share of the open position, adjusted by profit already realized, for the
                    // closed shares; e.g. size -10, value -1000, closing 4 gives 4 * -1000 / -10 =
                    // 400.
                    val sell = sharesToClose * (valueOfAllBoughtShares + realizedProfitPerContract) / size
                    val buy = sharesToClose * (execution.price * execution.size + execution.commission) / execution.size
                    realizedProfitPerContract += (sell - buy)
                } else if (closingLong) {
                    val sharesToClose = minOf(size.abs(), execution.size.abs())
                    // Closing a long, e.g. size 10, value 1000, selling 4 at 120: buy = 4 * 1000 /
                    // 10 = 400 and sell = 4 * -480 / -4 = 480, realizing 80.
                    val buy = sharesToClose * (valueOfAllBoughtShares + realizedProfitPerContract) / size
                    val sell = sharesToClose * (execution.price * execution.size + execution.commission) / execution.size
                    realizedProfitPerContract += (sell - buy)
                }

                // The whole execution is added even when it closes shares; realized profit is
                // added back later, so the remainder keeps its average price, e.g. (520 + 80) / 6
                // = 100.
                valueOfAllBoughtShares += (execution.price * execution.size + execution.commission)
                size += execution.size
            }

            realizedProfit += realizedProfitPerContract
            // A contract whose size nets to zero yields no position, yet its realized profit was
            // already added above.
            if (size == ZERO) null else {
                // Uses only this contract's realized profit, not the running total across
                // contracts.
                val averagePrice = (valueOfAllBoughtShares + realizedProfitPerContract) / size
                Position(contract, size, averagePrice)
            }
        }

        PositionsWithRealizedProfit(position, realizedProfit)
    }

    private data class PositionsWithRealizedProfit(
        val positions: List<Position>,
        val realizedProfit: XBigNum
    )

    val realizedProfit: XBigNum
        get() {
            return positionsWithRealizedProfit.realizedProfit
        }

    fun getUnrealizedProfit(priceProvider: (contract: Contract) -> XBigNum): XBigNum {
        return positions.fold(ZERO) { unrealized, position ->
            val price = priceProvider(position.contract)
            // Size carries the sign, so a short gains when the price falls below its average
            // price.
            unrealized + ((price - position.averagePrice) * position.size)
        }
    }
}
