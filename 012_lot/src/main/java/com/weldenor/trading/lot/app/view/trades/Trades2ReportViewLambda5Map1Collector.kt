/*
 * Receives each TradesPaneState and forwards its filter's allAccounts list to the wrapped
 * collector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
public class Trades2ReportViewLambda5Map1Collector<T> : FlowCollector<T>{
  internal val thisUnsafeFlow: FlowCollector<List<AccountDB>>

  public constructor(thisUnsafeFlow: FlowCollector<List<AccountDB>>) {
    this.thisUnsafeFlow = thisUnsafeFlow
  }

  public override suspend fun emit(value: T) {
    val it = value as TradesPaneState
    // One list is emitted per state, and an unchanged list is emitted again.
    return thisUnsafeFlow.emit(it.filter.allAccounts)
  }
}
