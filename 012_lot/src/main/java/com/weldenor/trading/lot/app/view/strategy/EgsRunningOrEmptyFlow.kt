/*
 * Wraps a flow of states as a Boolean flow, and nothing runs until it is collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EgsRunningOrEmptyFlow(
    private val upstream: Flow<EgsState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection starts the upstream flow again through a new collector wrapper.
        upstream.collect(EgsRunningOrEmptyCollector(collector))
    }
}
