/*
 * Derives a cold Int? flow of the state's quantity; each collect starts a fresh upstream
 * collection, which Map2Collector relays to the caller.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21ViewLambda1_7_10Map2(
  public val `$upstream`: Flow<ZeroDTEOpeningPut21State>
) : Flow<Int?> {
  public override suspend fun collect(collector: FlowCollector<Int?>) {
    `$upstream`.collect(ZeroDTEOpeningPut21ViewLambda1_7_10Map2Collector(collector))
  }
}
