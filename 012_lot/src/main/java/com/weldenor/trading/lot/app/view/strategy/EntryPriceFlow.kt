package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow

/**
 * Carries the whole field state rather than a bare XBigNum.
 */
internal typealias SmartEntryEquitiesEntryPriceFlow = Flow<LotTextFieldState<XBigNum>>

/**
 * A [Flow] view of the states' [XBigNum] entry price field state.
 *
 * @property flow the upstream flow of states.
 */
internal class EntryPriceFlow(private val flow: SmartEntryEquitiesFlow) : SmartEntryEquitiesEntryPriceFlow {
    // Collection is cold and unshared: each collector starts its own collection of the upstream
    // states.
    override suspend fun collect(collector: SmartEntryEquitiesEntryPriceFlowCollector) {
        flow.collect(EntryPriceMapCollector(collector))
    }
}
