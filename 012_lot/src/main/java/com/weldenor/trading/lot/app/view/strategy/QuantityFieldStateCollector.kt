/*
 * Wraps each incoming Int in a new LotTextFieldState and forwards it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

internal class QuantityFieldStateCollector(
  private val downstream: FlowCollector<LotTextFieldState<Int>>,
) : FlowCollector<Int> {

  override suspend fun emit(value: Int) {

    // A fresh state object is built for every emission and none is reused.
    downstream.emit(LotTextFieldState(value))
  }
}
