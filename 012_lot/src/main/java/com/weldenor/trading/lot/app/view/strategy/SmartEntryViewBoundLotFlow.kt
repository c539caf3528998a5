/*
 * Flow of LotTextFieldState: collecting it collects the source flow, and
 * SmartEntryViewBoundLotCollector wraps every emitted value before passing it on.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewBoundLotFlow<T>(private val source: Flow<T>) : Flow<LotTextFieldState> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState>) {
        source.collect(SmartEntryViewBoundLotCollector(collector))
    }
}
