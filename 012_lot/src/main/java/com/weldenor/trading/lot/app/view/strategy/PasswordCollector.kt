/*
 * Forwards each incoming view state's password to the wrapped string collector, one emission per
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

private class PasswordCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<OptionOmegaState> {
    override suspend fun emit(value: OptionOmegaState) {
        collector.emit(value.password)
    }
}
