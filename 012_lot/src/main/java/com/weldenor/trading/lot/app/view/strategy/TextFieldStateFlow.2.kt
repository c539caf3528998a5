/*
 * Turns a Flow<Int> into a flow of LotTextFieldState<Int>; each collect call collects source once,
 * wrapping every value through a TextFieldStateCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TextFieldStateFlow(
    private val source: Flow<Int>
) : Flow<LotTextFieldState<Int>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int>>) {
        source.collect(TextFieldStateCollector(collector))
    }
}
