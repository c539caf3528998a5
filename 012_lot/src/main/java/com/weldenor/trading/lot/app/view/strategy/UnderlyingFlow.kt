/*
 * Gives the underlying of each upstream option state as a Flow<SmartEntryUnderlying>.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnderlyingFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<SmartEntryUnderlying> {

    override suspend fun collect(collector: FlowCollector<SmartEntryUnderlying>) {
        // Each collect collects the source again through a new UnderlyingCollector.
        source.collect(UnderlyingCollector(collector))
    }
}
