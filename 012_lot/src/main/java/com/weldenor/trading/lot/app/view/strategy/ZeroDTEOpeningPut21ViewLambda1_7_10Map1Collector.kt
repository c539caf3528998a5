package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21ViewLambda1_7_10Map1Collector<T>(
  public val `$downstream`: FlowCollector<Boolean>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // The cast throws ClassCastException if anything other than a ZeroDTEOpeningPut21State reaches
    // this collector.
    val it = value as ZeroDTEOpeningPut21State
    // Available only in the trading time window and while no task is running
    val enabled = it.timeBasedTradingAvailable && !it.taskRunning
    `$downstream`.emit(enabled)
  }
}
