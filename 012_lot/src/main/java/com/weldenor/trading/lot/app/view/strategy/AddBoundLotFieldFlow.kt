/*
 * Cold flow that turns each source string into a LotTextFieldState by collecting through
 * AddBoundLotFieldCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AddBoundLotFieldFlow(
    private val source: Flow<String?>,
) : Flow<LotTextFieldState> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState>) {
        // Each collect call starts its own collection of source.
        source.collect(AddBoundLotFieldCollector(collector))
    }
}
