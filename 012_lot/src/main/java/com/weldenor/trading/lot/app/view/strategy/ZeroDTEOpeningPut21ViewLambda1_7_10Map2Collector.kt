/*
 * Casts each upstream value to ZeroDTEOpeningPut21State, failing with ClassCastException
 * otherwise, and re-emits its quantity downstream, null included.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21ViewLambda1_7_10Map2Collector<T>(
  public val `$downstream`: FlowCollector<Int?>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val it = value as ZeroDTEOpeningPut21State
    val quantity = it.quantity
    `$downstream`.emit(quantity)
  }
}
