/*
 * An internal Boolean flow that reports, for each state, whether its order preview list is
 * non-empty.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HasOrderPreviewFlow(private val source: Flow<ZeroDTEOpeningPutIWMState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of source.
        source.collect(ZeroDTEOpeningPutIWMViewHasOrderPreviewCollector(collector))
    }
}
