/*
 * Each collection collects the source flow again and routes its values through
 * SmartEntryViewBoundNullableLotCollector, so downstream receives one LotTextFieldState per source
 * value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewBoundNullableLotFlow<T>(private val source: Flow<T>) : Flow<LotTextFieldState> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState>) {
        source.collect(SmartEntryViewBoundNullableLotCollector(collector))
    }
}
