package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream [FourDTEState] flow to "no task running". */
class FourDTEViewLambda1_7_9Map2(private val source: Flow<*>) : Flow<Boolean> {

   /**
    * Collection suspends until the source completes; every upstream element yields exactly one
    * Boolean downstream.
    */
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      source.collect(FourDTEViewLambda1_7_9Map2Collector<Any?>(collector))
   }
}
