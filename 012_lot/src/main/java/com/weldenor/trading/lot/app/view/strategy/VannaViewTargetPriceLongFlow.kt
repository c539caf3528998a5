/*
 * Maps each view state from the source flow to its targetPriceLongCall value, emitting one Double
 * per state in order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewTargetPriceLongFlow(private val flow: Flow<VannaViewState>) : Flow<Double> {
  
  override suspend fun collect(collector: FlowCollector<Double>) {
    
    flow.collect {
      
      // Source elements are non-null by type, so the property is read directly.
      collector.emit(it.targetPriceLongCall)
      
    }
    
  }
  
}
