/*
 * Turns a flow of ZeroDTEOpeningPut21State into a Flow<Boolean> by passing each state through
 * ZeroDTEOpeningPut21ViewIgnorePreconditionCollector6, which emits its ignorePreconditionAvailable
 * to the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream [ZeroDTEOpeningPut21State] to its ignore-precondition availability.
 */
public class ZeroDTEOpeningPut21ViewIgnorePreconditionFlow6(private val upstream: Flow<ZeroDTEOpeningPut21State>) :
    Flow<Boolean> {
  /**
   * Any? fits because the collector casts each value itself, and upstream's declared type makes
   * every element a ZeroDTEOpeningPut21State.
   */
  public override suspend fun collect(collector: FlowCollector<Boolean>): Unit = upstream.collect(
      ZeroDTEOpeningPut21ViewIgnorePreconditionCollector6<Any?>(collector)
  )
}
