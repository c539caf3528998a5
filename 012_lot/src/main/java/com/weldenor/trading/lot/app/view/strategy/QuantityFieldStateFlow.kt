/*
 * Adapts a Flow<Int> into a flow of LotTextFieldState values through QuantityFieldStateCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class QuantityFieldStateFlow(
  private val source: Flow<Int>,
) : Flow<LotTextFieldState<Int>> {

  override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int>>) {

    // Every collect call re-collects source with a new wrapper, so upstream work repeats.
    source.collect(QuantityFieldStateCollector(collector))
  }
}
