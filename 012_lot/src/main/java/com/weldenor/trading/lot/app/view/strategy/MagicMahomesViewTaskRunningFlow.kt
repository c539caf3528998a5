/*
 * Turns a MagicMahomesState stream into its taskRunning flags, one flag per state, in upstream
 * order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MagicMahomesViewTaskRunningFlow(
    private val upstream: Flow<MagicMahomesState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call re-collects upstream through a new collector.
        upstream.collect(
            collector = MagicMahomesViewTaskRunningCollector(
                downstream = collector,
            ),
        )
    }
}
