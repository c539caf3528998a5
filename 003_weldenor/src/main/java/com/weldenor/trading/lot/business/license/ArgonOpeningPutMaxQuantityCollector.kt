/*
 * Maps each incoming product-details list to a nullable quantity via LicenseManager and emits one
 * result per list.
 */
package com.weldenor.trading.lot.business.license

import kotlinx.coroutines.flow.FlowCollector

class ArgonOpeningPutMaxQuantityCollector(
    private val downstream: FlowCollector<Int?>,
) : FlowCollector<List<ProductDetails>> {

    override suspend fun emit(value: List<ProductDetails>) {
        val quantity = LicenseManager.argonOpeningPutMaxQuantity(value)
        // Emit suspends until downstream handles the value, pausing the upstream.
        downstream.emit(quantity)
    }

}
