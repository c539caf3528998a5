/*
 * Turns a nullable string flow into LotTextFieldState values by routing each source emission
 * through AddBoundNullableLotFieldCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AddBoundNullableLotFieldFlow(
    private val source: Flow<String?>,
) : Flow<LotTextFieldState> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState>) {
        // Values are emitted in the collecting coroutine without buffering.
        source.collect(AddBoundNullableLotFieldCollector(collector))
    }
}
