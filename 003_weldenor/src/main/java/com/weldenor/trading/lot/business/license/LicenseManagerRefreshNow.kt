package com.weldenor.trading.lot.business.license

/**
 * Refreshes the licenses right away.
 */
public suspend fun LicenseManager.refreshNow() {
    // Suspends the caller until LicenseManager.refreshLicenses returns.
    LicenseManager.refreshLicenses()
}
