/*
 * Exposes a nullable Market flow as a Boolean unhealthy flow; each collect starts a new collection
 * of the source through MarketUnhealthyCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MarketUnhealthyFlow(
   private val source: Flow<Market?>
) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) =
      source.collect(MarketUnhealthyCollector(collector))
}
