/*
 * Emits, for each OptionOmegaState, whether progressText has any characters. Whitespace-only text
 * still counts as non-empty.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ProgressNotEmptyCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<OptionOmegaState> {
    override suspend fun emit(value: OptionOmegaState) {
        downstream.emit(value.progressText.isNotEmpty())
    }
}
