/*
 * Re-runs the strategy's precondition check against the constructor-supplied market on each
 * invocation.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

internal class ZeroDTEOpeningPut21RecheckLambda(
    private val market: Market,
    private val controller: ZeroDTEOpeningPut21Controller,
) {
    suspend operator fun invoke() {
        controller.strategy.checkPreConditions(market)
    }
}
