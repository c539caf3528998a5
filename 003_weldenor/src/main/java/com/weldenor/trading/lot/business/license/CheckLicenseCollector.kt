/*
 * Applies the supplied check to each incoming product-details list and emits its Boolean verdict
 * downstream, one per list.
 */
package com.weldenor.trading.lot.business.license

import kotlinx.coroutines.flow.FlowCollector

class CheckLicenseCollector(
    private val downstream: FlowCollector<Boolean>,
    private val check: (List<ProductDetails>) -> Boolean,
) : FlowCollector<List<ProductDetails>> {

    override suspend fun emit(value: List<ProductDetails>) {
        // The check runs inline; if it throws, the exception ends the upstream collection.
        val valid = check(value)
        downstream.emit(valid)
    }

}
