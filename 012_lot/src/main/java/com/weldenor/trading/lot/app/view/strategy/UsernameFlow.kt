/*
 * Presents a state flow as a flow of usernames. Collecting it collects the source and emits each
 * state's username, including repeats.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the view state to its username.
private class UsernameFlow(
    private val flow: Flow<OptionOmegaState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { state ->
            collector.emit(state.username)
        }
    }
}
