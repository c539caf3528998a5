/*
 * Maps a flow of nullable integers to strings lazily: collecting it collects thisUnsafeTransform
 * through a Trades2ReportViewLambda3Map4Collector that converts each value.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
public class Trades2ReportViewLambda3Map4 : Flow<String>{
  internal val thisUnsafeTransform: Flow<Int?>

  public constructor(thisUnsafeTransform: Flow<Int?>) {
    this.thisUnsafeTransform = thisUnsafeTransform
  }

  public override suspend fun collect(collector: FlowCollector<String>) {
    // Each call to collect starts a fresh collection of the upstream flow.
    return thisUnsafeTransform.collect(Trades2ReportViewLambda3Map4Collector<Int?>(collector))
  }
}
