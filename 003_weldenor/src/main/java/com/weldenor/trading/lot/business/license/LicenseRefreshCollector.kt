/*
 * Shared collector that ignores each string's content and refreshes licenses on every emission.
 */
package com.weldenor.trading.lot.business.license

import kotlinx.coroutines.flow.FlowCollector

object LicenseRefreshCollector: FlowCollector<String> {
    override suspend fun emit(value: String) {
        LicenseManager.refreshLicenses()
    }
}
