/*
 * Flow of account ids: each collection runs the source flow once and maps every state through
 * SmartEntryViewAccountIdCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewAccountIdFlow(private val source: Flow<SmartEntryViewState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SmartEntryViewAccountIdCollector(collector))
    }
}
