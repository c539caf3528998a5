/*
 * Forwards each nullable string downstream, replacing null with an empty string.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class FilterTextCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as String?).orEmpty())
    }
}
