/*
 * Adapts a Flow<Double> into a flow of LotTextFieldState through TextFieldStateMapCollector; its
 * input type matches PraemieMapFlow's output, so the two can be chained.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TextFieldStateMapFlow(private val source: Flow<Double>) :
    Flow<LotTextFieldState<Double>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Double>>) {
        // Each collect call starts a fresh collection of the source.
        source.collect(TextFieldStateMapCollector(collector))
    }
}
