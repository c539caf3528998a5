/*
 * Copies each received boolean into the controller state's secondarySnapshotFlag and keeps every
 * other field, using the atomic update on state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SecondaryFlagCollector(
    private val controller: FourtyFiveDTEController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        controller.state.update { it.copy(secondarySnapshotFlag = value) }
    }
}
