/*
 * Holds a market so that calling run later re-invokes the controller's check for it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

internal class SpxIronCondorPreconditionRecheck(
    private val market: Market,
    private val controller: SpxIronCondorController,
) {
    suspend fun run() {
        controller.check(market)
    }
}
