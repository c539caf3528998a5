/*
 * Copies each emitted Boolean into the controller's state as the confirmed field, leaving every
 * other field as it was.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collector that updates [ZeroDTEOpeningPut21Controller.state] with the confirmed flag. */
internal class ZeroDTEOpeningPut21OtherFlagCollector(
    private val controller: ZeroDTEOpeningPut21Controller,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        controller.state.update { it.copy(confirmed = value) }
    }
}
