/*
 * Receives each TradesPaneState and forwards only its filter's strategyFilter string downstream.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
public class Trades2ReportViewLambda5Map10Collector<T> : FlowCollector<T>{
  internal val thisUnsafeFlow: FlowCollector<String>

  public constructor(thisUnsafeFlow: FlowCollector<String>) {
    this.thisUnsafeFlow = thisUnsafeFlow
  }

  public override suspend fun emit(value: T) {
    val it = value as TradesPaneState
    // Emits even when the string is unchanged from the previous state, because nothing here drops
    // repeats.
    return thisUnsafeFlow.emit(it.filter.strategyFilter)
  }
}
