/*
 * Exposes the strategyFilter text from each TradesPaneState's filter as a flow of strings.
 * Collection is handed to the upstream flow through Trades2ReportViewLambda5Map10Collector, with
 * one emission per state.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
public class Trades2ReportViewLambda5Map10 : Flow<String>{
  internal val thisUnsafeTransform: Flow<TradesPaneState>

  public constructor(thisUnsafeTransform: Flow<TradesPaneState>) {
    this.thisUnsafeTransform = thisUnsafeTransform
  }

  public override suspend fun collect(collector: FlowCollector<String>) {
    return thisUnsafeTransform.collect(Trades2ReportViewLambda5Map10Collector<TradesPaneState>(collector))
  }
}
