/*
 * Reruns the controller's strategy precondition check against the injected market on each
 * invocation.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMStrategy

internal class PreconditionRechecker(private val market: Market, private val controller: ZeroDTEOpeningPutIWMController) {
    suspend operator fun invoke() {
        // Exceptions from the check propagate to the caller.
        controller.strategy.checkPreConditions(market)
    }
}
