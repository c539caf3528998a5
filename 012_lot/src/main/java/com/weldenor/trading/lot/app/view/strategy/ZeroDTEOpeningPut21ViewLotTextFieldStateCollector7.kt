package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps each received quantity in a [LotTextFieldState] and emits it to [downstream].
 */
public class ZeroDTEOpeningPut21ViewLotTextFieldStateCollector7<T>(private val downstream:
    FlowCollector<LotTextFieldState<Int>>) : FlowCollector<T> {
  public override suspend fun emit(`value`: T) {
    // The cast to Int? accepts null, so an absent quantity still yields a LotTextFieldState rather
    // than failing; any non-Int value throws.
    value as Int?
  return    downstream.emit(LotTextFieldState(value))
  }
}
