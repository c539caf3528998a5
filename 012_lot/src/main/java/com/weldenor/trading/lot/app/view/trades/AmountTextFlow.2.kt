/*
 * Wraps a flow of amount-currency pairs as a flow of text; nothing runs until collect is called.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AmountTextFlow(
    private val flow: Flow<Pair<XBigNum, String>>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AmountTextCollector(collector))
    }
}
