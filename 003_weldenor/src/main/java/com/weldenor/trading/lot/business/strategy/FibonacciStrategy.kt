/*
 * Computes Fibonacci retracement levels between a start and an end price for a stock or future. It
 * sizes a position so that the gap between the 61.8% and 75% levels, times the contract
 * multiplier, fits the given maximum risk. The result is published through a state flow:
 * prepareFiboTrade sets Running first, then ends in Idle with a trade or in Error with a message.
 * placeOrder runs placeOrderBlock inside a coroutine scope.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.strategy.state.FibonacciMessage
import com.weldenor.trading.lot.business.strategy.state.FibonacciState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import mu.KotlinLogging

class FibonacciStrategy {

    private val _state = MutableStateFlow(FibonacciState())
    val state: MutableStateFlow<FibonacciState> get() = _state


    suspend fun prepareFiboTrade(market: Market, contract: Contract, startPrice: XBigNum, endPrice: XBigNum, maxRisk: XBigNum) {
        // Replaces the whole state rather than copying it, so any trade or message from an earlier
        // run is cleared.
        _state.update { FibonacciState(status = StrategyStatus.Running) }

        try {
            val catalog = market.catalog
            if (catalog != null) {
                when (contract) {
                    is Stock,
                    is Future -> {
                        val cont = contract as Underlying

                        val priceIncrement = catalog.getTickSize(cont)
                        // Stocks count one unit per lot, while futures take the multiplier of
                        // their family from the catalog.
                        val contractMultiplier = when (cont) {
                            is Stock -> XBigNum.ONE
                            is Future -> catalog.getFutureFamilyMultiplier(cont.family)
                            else -> error("Fibonacci: kein Aktien- oder Future-Kontrakt: $cont")
                        }

                        // Retracement levels measured from the end price towards the start price
                        val fiboLevel50 = priceIncrement.round((startPrice - endPrice) * 0.5 + endPrice)
                        // Example before tick rounding: start 100 and end 120 give 110 at 50%,
                        // 107.64 at 61.8% and 105 at 75%.
                        val fiboLevel61 = priceIncrement.round((startPrice - endPrice) * 0.618 + endPrice)
                        val fiboLevel75 = priceIncrement.round((startPrice - endPrice) * 0.75 + endPrice)

                        // With the example levels, |105 - 107.64| = 2.64, and a future multiplier
                        // of 50 gives 132 risk per lot.
                        val riskPerLot = (fiboLevel75 - fiboLevel61).abs() * contractMultiplier / 1.toXBigNum()
                        // Levels that round to the same tick give zero risk per lot, so the run
                        // stops with Error before the division below; the finally block leaves
                        // Error in place.
                        if (fiboLevel75 == fiboLevel61) {
                            _state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.ExecutionFailed) }
                            return
                        }
                        // For example, a maxRisk of 1000 over 132 per lot gives about 7.58 lots.
                        val qty = maxRisk / riskPerLot

                        val trade = FibonacciTrade(
                            contract,
                            startPrice, endPrice,
                            maxRisk,
                            fiboLevel50, fiboLevel61, fiboLevel75,
                            qty,
                            riskPerLot
                        )

                        _state.update { it.copy(status = StrategyStatus.Idle, trade = trade) }
                    }
                    else -> {
                        // Contract types other than Stock or Future end in Error with
                        // UnsupportedContractType.
                        _state.update {
                            it.copy(
                                status = StrategyStatus.Error,
                                message = FibonacciMessage.UnsupportedContractType
                            )
                        }
                    }
                }
            }
            else {
                // A market without a catalog cannot supply tick sizes or multipliers, so the run
                // ends in Error.
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.ExecutionFailed
                    )
                }
            }
        } finally {
            // Only a run still marked Running is reset, as when an exception leaves the try block;
            // Error and Idle states set above stay as they are.
            if (state.value.status == StrategyStatus.Running) {
                _state.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }

    /**
     * The eight extra buffer slots let emitters continue without suspending until that many alerts
     * are waiting for slow subscribers.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: MutableSharedFlow<StrategyAlert> get() = _alerts


    companion object {

        internal val logger = KotlinLogging.logger { }

        private const val TRADE_NAME = "Fibonacci"

        const val STRATEGY_IDENT = "fibonacci"
        private const val STRATEGY_NAME = "Fibonacci"
    }

    /**
     * coroutineScope returns only after every coroutine started inside placeOrderBlock has
     * finished, and a failure there cancels the rest; note that size and contract are passed in
     * swapped order.
     */
    suspend fun placeOrder(desk: Desk, crossTradingContract: Contract?, size: Int, transmit: Boolean) = coroutineScope {
        placeOrderBlock(desk, size, crossTradingContract, transmit)
    }
}
