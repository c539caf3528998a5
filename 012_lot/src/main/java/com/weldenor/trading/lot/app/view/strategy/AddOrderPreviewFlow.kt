/*
 * Turns a flow of smart-entry option states into a Boolean flow; each collect passes the source
 * through a new AddOrderPreviewCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AddOrderPreviewFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AddOrderPreviewCollector(collector))
    }
}
