/*
 * Exposes the quantity of each MagicMahomesState from source as a Flow<Int>.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class QuantityFlow(
  private val source: Flow<MagicMahomesState>,
) : Flow<Int> {

  override suspend fun collect(collector: FlowCollector<Int>) {

    // Each collect call re-collects source, and nothing is cached.
    source.collect(QuantityCollector(collector))
  }
}
