/*
 * Maps a flow of IWMState to their allocatedCapital values, collecting the source again on every
 * collect call through AllocatedCapitalCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllocatedCapitalFlow(private val flow: Flow<IWMState>) : Flow<XBigNum> {
    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        flow.collect(AllocatedCapitalCollector<IWMState>(collector))
    }
}
