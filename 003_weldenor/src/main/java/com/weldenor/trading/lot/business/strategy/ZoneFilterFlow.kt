/*
 * Wraps a PriceSignal flow so that each collection passes through a ZoneFilterCollector built from
 * the shared lastClose holder and the zone range.
 */
package com.weldenor.trading.lot.business.strategy

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ZoneFilterFlow(
    private val source: Flow<PriceSignal>,
    private val lastClose: Ref.ObjectRef<Double?>,
    private val zoneRange: ClosedFloatingPointRange<Double>,
) : Flow<PriceSignal> {
    override suspend fun collect(collector: FlowCollector<PriceSignal>) {
        source.collect(ZoneFilterCollector(collector, lastClose, zoneRange))
    }
}
