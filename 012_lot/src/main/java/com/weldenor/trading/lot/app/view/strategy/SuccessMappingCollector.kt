/*
 * Adapts a Boolean collector to accept whole view states by forwarding only each state's success
 * flag downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class SuccessMappingCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<ZeroDTEClosingPutViewState> {
  override suspend fun emit(value: ZeroDTEClosingPutViewState) =
    collector.emit(value.success)
}
