package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the ignore-precondition availability of each received state to [downstream].
 */
public class ZeroDTEOpeningPut21ViewIgnorePreconditionCollector6<T>(private val downstream:
    FlowCollector<Boolean>) : FlowCollector<T> {
  public override suspend fun emit(`value`: T) {
    // A smart cast whose only effect is to throw ClassCastException when a non-state value reaches
    // this collector.
    value as ZeroDTEOpeningPut21State
  // The flag is read as it stands at emit time, with no deduplication of repeated values.
  return    downstream.emit(value.ignorePreconditionAvailable)
  }
}
