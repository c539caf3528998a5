/*
 * Converts each incoming value to its decimal text, puts a dash in place of null, and forwards the
 * result to the wrapped collector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
public class Trades2ReportViewLambda3Map4Collector<T> : FlowCollector<T>{
  internal val thisUnsafeFlow: FlowCollector<String>

  public constructor(thisUnsafeFlow: FlowCollector<String>) {
    this.thisUnsafeFlow = thisUnsafeFlow
  }

  public override suspend fun emit(value: T) {
    // Values are expected to be Int or null, so 42 is forwarded as "42".
    val it: Int? = value as Int?
    var tmp2_elvis_lhs: String? = it?.toString()
    // A missing value is shown as a dash
    if (tmp2_elvis_lhs == null) {
      tmp2_elvis_lhs = "–"
    }
    return thisUnsafeFlow.emit(tmp2_elvis_lhs)
  }
}
