/*
 * Derives a cold Boolean flow from the strategy state: each collect subscribes upstream anew, and
 * Map1Collector maps every state to its enabled flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21ViewLambda1_7_10Map1(
  public val `$upstream`: Flow<ZeroDTEOpeningPut21State>
) : Flow<Boolean> {
  public override suspend fun collect(collector: FlowCollector<Boolean>) {
    `$upstream`.collect(ZeroDTEOpeningPut21ViewLambda1_7_10Map1Collector(collector))
  }
}
