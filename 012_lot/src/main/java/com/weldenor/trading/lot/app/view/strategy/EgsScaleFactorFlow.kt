/*
 * Exposes the scale factor of each state as its own cold flow by handing upstream values through a
 * collector wrapper.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EgsScaleFactorFlow(
    private val upstream: Flow<EgsState>
) : Flow<LotTextFieldState<Double>> {

    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Double>>) {
        // Every upstream emission becomes exactly one emission here, and repeated values are not
        // filtered.
        upstream.collect(EgsScaleFactorCollector(collector))
    }
}
