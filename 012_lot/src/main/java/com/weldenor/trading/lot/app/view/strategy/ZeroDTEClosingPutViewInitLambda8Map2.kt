/*
 * Wraps each Int from its source in a LotTextFieldState, so a ZeroDTEClosingPutViewInitLambda8Map1
 * source turns state quantities into text field states.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewInitLambda8Map2(
    private val source: Flow<Int>,
) : Flow<LotTextFieldState<Int>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int>>) {
        source.collect(ZeroDTEClosingPutViewInitLambda8Map2Collector<Int>(collector))
    }
}
