/*
 * Wraps a state flow as a cold flow of LotTextFieldState<Int>: every collect subscribes to the
 * upstream afresh and hands each state to a ZeroDTEOpeningPut21ViewLambda1_7_Map2Collector
 * wrapping the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21ViewLambda1_7_Map2(
  public val `$upstream`: Flow<ZeroDTEOpeningPut21State>
) : Flow<LotTextFieldState<Int>> {
  public override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int>>) {
    `$upstream`.collect(ZeroDTEOpeningPut21ViewLambda1_7_Map2Collector(collector))
  }
}
