/*
 * Forwards each collected state's message string to a collector of strings, one emission per
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MessageEmitter<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val state = value as SmartEntryStocksState

        state.message.let { downstream.emit(it) }
    }
}
