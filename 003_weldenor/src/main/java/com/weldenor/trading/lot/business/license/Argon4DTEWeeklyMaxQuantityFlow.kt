/*
 * Re-emits each list from the source flow as a maximum quantity computed by LicenseManager,
 * collecting the source anew per collector.
 */
package com.weldenor.trading.lot.business.license

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Argon4DTEWeeklyMaxQuantityFlow(
    private val source: Flow<List<@JvmSuppressWildcards Any>>,
): Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect {
            // One emission per source list, in order; the value may be null.
            collector.emit(LicenseManager.argon4DTEMaxQuantity(it))
        }
    }
}
