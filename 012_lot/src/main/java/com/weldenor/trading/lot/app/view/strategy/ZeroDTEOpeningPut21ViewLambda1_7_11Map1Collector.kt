/*
 * Casts each upstream value to ZeroDTEOpeningPut21State and re-emits just its taskRunning flag, so
 * downstream sees true while a task runs.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21ViewLambda1_7_11Map1Collector<T>(
  public val `$downstream`: FlowCollector<Boolean>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val it = value as ZeroDTEOpeningPut21State
    val taskRunning = it.taskRunning
    `$downstream`.emit(taskRunning)
  }
}
