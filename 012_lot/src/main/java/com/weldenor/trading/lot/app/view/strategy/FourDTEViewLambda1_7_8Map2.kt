package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Boolean view of the upstream flow, mapped element by element through [FourDTEViewLambda1_7_8Map2Collector]. */
class FourDTEViewLambda1_7_8Map2(private val source: Flow<*>) : Flow<Boolean> {

   /**
    * A fresh collector wraps the downstream on every collect call, so each collection maps
    * independently and the flow stays cold.
    */
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      source.collect(FourDTEViewLambda1_7_8Map2Collector<Any?>(collector))
   }
}
