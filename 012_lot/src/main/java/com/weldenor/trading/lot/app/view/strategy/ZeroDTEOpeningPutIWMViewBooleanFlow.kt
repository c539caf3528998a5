/*
 * Turns a flow of ZeroDTEOpeningPutIWMState into a cold Flow<Boolean>; each collect re-collects
 * the upstream through ZeroDTEOpeningPutIWMViewBooleanCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMViewBooleanFlow(
    private val flow: Flow<ZeroDTEOpeningPutIWMState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ZeroDTEOpeningPutIWMViewBooleanCollector(collector))
    }
}
