package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Writes each emitted recheck flag into the view state.
 */
internal class RecheckPreconditionsCollector(
    private val controller: FourDTEController,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Update swaps the state atomically, so concurrent writes to other fields are not lost.
        controller.state.update { it.copy(recheckPreconditions = value) }
    }
}
