/*
 * Exposes the source state flow as a flow of invalid flags; each collection wraps the downstream
 * collector in ShortCallMapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShortCallValidFlow(private val source: Flow<SmartEntryOptionsViewState>): Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
                source.collect(ShortCallMapCollector(collector))
        }
}
