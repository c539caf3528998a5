package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.desk.Market

/**
 * Lancia la preparazione del trade Fibonacci sul contract corrente; al termine, anche su errore o
 * cancellazione, rimette `runningProperty` a `false`.
 */
internal suspend fun FibonacciView.runFiboTrade(
    market: Market,
    startPrice: XBigNum,
    endPrice: XBigNum,
    maxRisk: XBigNum,
) {
    try {
        val contract: Contract = contractProperty.value
        // If prepareFiboTrade throws or the coroutine is cancelled, the finally block still clears
        // runningProperty, so the view never stays stuck in running state.
        strategy.prepareFiboTrade(market, contract, startPrice, endPrice, maxRisk)
    } finally {
        // This always runs, on success, on exception and on cancellation.
        runningProperty.value = false
    }
}
