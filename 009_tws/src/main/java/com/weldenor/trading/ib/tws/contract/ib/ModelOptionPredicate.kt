/*
 * Suspending predicate that passes an option computation tick only when its tick type is
 * MODEL_OPTION.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow

internal val isModelOption: suspend (tickData: IChMarketDataFlow.OptionComputationTickData) -> Boolean = {
  it.tickType == TickType.MODEL_OPTION
}
