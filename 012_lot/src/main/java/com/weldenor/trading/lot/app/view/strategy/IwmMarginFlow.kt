/*
 * Turns a flow of IWMState into its iwmMargin values, collecting the source anew on each collect
 * call through IwmMarginCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IwmMarginFlow(private val flow: Flow<IWMState>) : Flow<XBigNum> {
    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        flow.collect(IwmMarginCollector<IWMState>(collector))
    }
}
