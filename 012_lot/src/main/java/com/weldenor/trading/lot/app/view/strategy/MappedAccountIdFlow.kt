/*
 * Each collect runs the TitanState source once, passing every state's accountId downstream through
 * MappedAccountIdCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedAccountIdFlow(private val source: Flow<TitanState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(MappedAccountIdCollector(collector))
    }
}
