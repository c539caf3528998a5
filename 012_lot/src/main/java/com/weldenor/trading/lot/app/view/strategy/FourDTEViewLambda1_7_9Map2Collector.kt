package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/** Forwards `true` while no task is running for each emitted [FourDTEState]. */
class FourDTEViewLambda1_7_9Map2Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

   override suspend fun emit(value: T) {
      // Throws ClassCastException on any non-FourDTEState element; the flag is then inverted, so a
      // running task emits false.
      val state = value as FourDTEState
      val taskRunning: Boolean = state.taskRunning
      downstream.emit(!taskRunning)
   }
}
