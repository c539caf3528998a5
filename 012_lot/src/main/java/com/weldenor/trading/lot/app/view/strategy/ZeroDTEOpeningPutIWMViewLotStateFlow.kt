/*
 * Wraps a flow of nullable Ints as a cold flow of LotTextFieldState<Int?>, re-collecting the
 * upstream on every collect.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMViewLotStateFlow(
    private val flow: Flow<Int?>
) : Flow<LotTextFieldState<Int?>> {

    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int?>>) {
        // Each upstream value, null included, becomes exactly one wrapped state downstream.
        flow.collect(ZeroDTEOpeningPutIWMViewStateCollector(collector))
    }
}
