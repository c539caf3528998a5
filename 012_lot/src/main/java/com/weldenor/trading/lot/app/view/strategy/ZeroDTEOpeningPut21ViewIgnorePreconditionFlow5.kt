/*
 * Turns a flow of ZeroDTEOpeningPut21State into a Flow<Boolean>: each collect hands upstream a
 * ZeroDTEOpeningPut21ViewIgnorePreconditionCollector5 that wraps the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream [ZeroDTEOpeningPut21State] to its ignore-precondition availability.
 */
public class ZeroDTEOpeningPut21ViewIgnorePreconditionFlow5(private val upstream: Flow<ZeroDTEOpeningPut21State>) :
    Flow<Boolean> {
  /**
   * Upstream is collected again on every call, and no state is shared between separate collectors.
   */
  public override suspend fun collect(collector: FlowCollector<Boolean>): Unit = upstream.collect(
      ZeroDTEOpeningPut21ViewIgnorePreconditionCollector5(collector)
  )
}
