/*
 * Presents a TitanState flow as a flow of account ids, one id per source emission.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountIdFlow(private val source: Flow<TitanState>): Flow<String> {
    override suspend fun collect(
        collector: FlowCollector<String>
    ) {
        // Each collect call collects the source again through a new AccountIdCollector, and
        // repeated ids are not filtered.
        source.collect(AccountIdCollector(collector))
    }
}
