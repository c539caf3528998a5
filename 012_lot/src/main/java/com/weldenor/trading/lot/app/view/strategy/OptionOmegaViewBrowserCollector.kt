/*
 * Passes the browser field of every received OptionOmegaState to the wrapped collector, even when
 * it is unchanged.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewBrowserCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<OptionOmegaState> {

    override suspend fun emit(value: OptionOmegaState) {
        collector.emit(value.browser as T)
    }
}
