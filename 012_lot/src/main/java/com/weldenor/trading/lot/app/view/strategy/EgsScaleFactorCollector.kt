/*
 * Forwards only the scale factor of each incoming state to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class EgsScaleFactorCollector<T>(
    private val downstream: FlowCollector<LotTextFieldState<Double>>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast fails at runtime if a value is not an EgsState.
        downstream.emit((value as EgsState).scaleFactor)
    }
}
