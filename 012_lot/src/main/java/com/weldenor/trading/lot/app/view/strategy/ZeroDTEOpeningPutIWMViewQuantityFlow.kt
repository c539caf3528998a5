/*
 * Projects a flow of ZeroDTEOpeningPutIWMState onto its nullable quantity, one value per state,
 * through ZeroDTEOpeningPutIWMViewQuantityCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMViewQuantityFlow(
    private val flow: Flow<ZeroDTEOpeningPutIWMState>
) : Flow<Int?> {

    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(ZeroDTEOpeningPutIWMViewQuantityCollector(collector))
    }
}
