/*
 * Projects a flow of ZeroDTEOpeningPut21State onto each state's nullable quantity through a
 * ZeroDTEOpeningPut21ViewQuantityCollector7 wrapped around the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream [ZeroDTEOpeningPut21State] to its quantity.
 */
public class ZeroDTEOpeningPut21ViewQuantityFlow7(private val upstream: Flow<ZeroDTEOpeningPut21State>) : Flow<Int?> {
  /**
   * A null quantity is passed on unchanged, so downstream collectors must accept null.
   */
  public override suspend fun collect(collector: FlowCollector<Int?>): Unit = upstream.collect(
      ZeroDTEOpeningPut21ViewQuantityCollector7<Any?>(collector)
  )
}
