/*
 * Extends the tick flow with lookups of the ticks remembered for each contract and tick type.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.type.TickType

interface IRememberMarketDataFlow : IMarketDataFlow {
    fun getPrices(contract: Contract): List<IMarketDataFlow.TickData>
    fun getPrice(contract: Contract, tickType: TickType): IMarketDataFlow.TickData?
}
