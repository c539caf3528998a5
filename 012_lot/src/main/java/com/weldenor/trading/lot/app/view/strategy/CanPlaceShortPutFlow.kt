/*
 * Maps each view state from source to a Boolean that is true exactly when canPlaceShortPut is
 * false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanPlaceShortPutFlow(private val source: Flow<SmartEntryViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(CanPlaceShortPutCollector(collector))
    }
}
