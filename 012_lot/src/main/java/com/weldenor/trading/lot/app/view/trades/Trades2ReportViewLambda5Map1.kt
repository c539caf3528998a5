/*
 * Projects each TradesPaneState from thisUnsafeTransform to the allAccounts list of its filter, so
 * downstream only sees account lists. Collecting this flow collects the upstream through
 * Trades2ReportViewLambda5Map1Collector, which performs the projection.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
public class Trades2ReportViewLambda5Map1 : Flow<List<AccountDB>>{
  internal val thisUnsafeTransform: Flow<TradesPaneState>

  public constructor(thisUnsafeTransform: Flow<TradesPaneState>) {
    this.thisUnsafeTransform = thisUnsafeTransform
  }

  public override suspend fun collect(collector: FlowCollector<List<AccountDB>>) {
    return thisUnsafeTransform.collect(Trades2ReportViewLambda5Map1Collector<TradesPaneState>(collector))
  }
}
