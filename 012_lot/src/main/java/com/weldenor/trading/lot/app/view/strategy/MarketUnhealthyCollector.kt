/*
 * Converts each nullable Market update into an unhealthy flag for the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.flow.FlowCollector

class MarketUnhealthyCollector(
   private val downstream: FlowCollector<Boolean>
) : FlowCollector<Market?> {
   override suspend fun emit(value: Market?) {
      // A null market counts as unhealthy and emits true; otherwise the negated healthy flag is
      // emitted.
      downstream.emit(value == null || !value.healthy)
   }
}
