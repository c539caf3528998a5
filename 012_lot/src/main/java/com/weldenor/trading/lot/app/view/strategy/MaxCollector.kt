/*
 * Collector that writes each emitted XBigNum into the controller state's maxEquityUsd, so the
 * newest value replaces the previous one.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MaxCollector(
    private val controller: SmartEntryEquitiesController
) : FlowCollector<XBigNum> {

    override suspend fun emit(value: XBigNum) {
        controller.state.update {
            it.copy(maxEquityUsd = value)
        }
    }
}
