/*
 * Negates each upstream Boolean and re-emits it, collecting the source anew each time this flow is
 * collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewNotFlowA(private val flow: Flow<Boolean?>) : Flow<Boolean> {
  
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    
    flow.collect {
      
      // A null upstream value throws NullPointerException here.
      collector.emit(!it!!)
      
    }
    
  }
  
}
