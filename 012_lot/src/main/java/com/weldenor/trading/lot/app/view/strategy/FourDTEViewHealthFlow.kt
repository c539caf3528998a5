/*
 * Exposes a Boolean flow that tracks whether the upstream market is absent or unhealthy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewHealthFlow(
    private val upstream: Flow<Market?>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps the caller's collector in a new FourDTEViewHealthCollector, so
        // collections share no state.
        upstream.collect(FourDTEViewHealthCollector(collector))
    }
}
