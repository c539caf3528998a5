/*
 * Turns each view state into an invalid flag, true when shortCallStrikeValid is false, and
 * forwards it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class ShortCallMapCollector(private val collector: FlowCollector<Boolean>): FlowCollector<SmartEntryOptionsViewState> {
        override suspend fun emit(value: SmartEntryOptionsViewState) {
                collector.emit(!value.shortCallStrikeValid)
        }
}
