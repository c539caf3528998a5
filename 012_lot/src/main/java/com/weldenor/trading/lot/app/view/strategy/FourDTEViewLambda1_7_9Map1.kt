package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream [FourDTEState] flow to its "can place order" flag. */
class FourDTEViewLambda1_7_9Map1(private val source: Flow<*>) : Flow<Boolean> {

   /**
    * Each collection subscribes to the source anew; the upstream type is erased, so mismatches
    * surface only at emit.
    */
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      source.collect(FourDTEViewLambda1_7_9Map1Collector<Any?>(collector))
   }
}
