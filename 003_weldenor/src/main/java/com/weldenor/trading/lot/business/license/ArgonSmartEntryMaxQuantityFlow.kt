/*
 * Each collect call collects the upstream list flow anew and emits, per list, the quantity
 * computed by ArgonSmartEntryMaxQuantityCollector.
 */
package com.weldenor.trading.lot.business.license

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ArgonSmartEntryMaxQuantityFlow(
    private val flow: Flow<List<ProductDetails>>,
) : Flow<Int?> {

    override suspend fun collect(collector: FlowCollector<Int?>) {
        // Upstream errors and cancellation propagate straight out of this call.
        flow.collect(
            ArgonSmartEntryMaxQuantityCollector(collector)
        )
    }

}
