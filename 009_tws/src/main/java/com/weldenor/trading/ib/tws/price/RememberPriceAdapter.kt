/*
 * Wraps the flow so that its ticks are cached for later price lookups.
 */
package com.weldenor.trading.ib.tws.price

fun IMarketDataFlow.rememberPrice(): IRememberMarketDataFlow {
    return RememberPriceFlowAdapter(this)
}
