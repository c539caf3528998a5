/*
 * Maps each upstream view state to its maxDeviationLongCall value, one emission per item, in
 * order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewMaxDeviationLongFlow(private val flow: Flow<VannaViewState?>) : Flow<Double> {
  
  override suspend fun collect(collector: FlowCollector<Double>) {
    
    flow.collect {
      
      // A null state throws NullPointerException here, ending collection.
      collector.emit(it!!.maxDeviationLongCall)
      
    }
    
  }
  
}
