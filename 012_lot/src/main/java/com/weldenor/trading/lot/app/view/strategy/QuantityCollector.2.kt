/*
 * Maps each MagicMahomesState to its quantity and forwards that downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class QuantityCollector(
  private val downstream: FlowCollector<Int>,
) : FlowCollector<MagicMahomesState> {

  override suspend fun emit(value: MagicMahomesState) {

    downstream.emit(value.quantity)
  }
}
