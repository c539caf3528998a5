/*
 * Exposes the contract count of every state. Each collect maps the source afresh and keeps
 * repeats, so states with 3, 3 and 5 contracts emit 3, 3, 5.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class ContractCountFlow(private val source: Flow<SpxIronCondorState>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) =
        source.map { it.contracts }.collect(collector)

}
