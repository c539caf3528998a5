/*
 * Each collect call collects the upstream list flow anew and emits, per list, the result of the
 * given check through CheckLicenseCollector.
 */
package com.weldenor.trading.lot.business.license

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CheckLicenseFlow(
    private val flow: Flow<List<ProductDetails>>,
    private val check: (List<ProductDetails>) -> Boolean,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The same check function is passed to every collector this flow creates.
        flow.collect(
            CheckLicenseCollector(collector, check)
        )
    }

}
