package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.relayclient.form.Presets
import kotlinx.coroutines.flow.first

/**
 * Waits until the licenses are loaded, then resolves the saved `transmit` preset
 * (default `false`), accepting `true` only while the store-transmit feature is licensed.
 *
 * @return the value to use for the current session.
 */
suspend fun presetTransmit(saved: Boolean?): Boolean {
    // Suspends until the licenses have loaded, so the feature check below is not made before they
    // are known.
    LicenseManager.licensesLoaded.first { it }
    // A saved `true` is rejected without the store-transmit license; `false` is always accepted.
    return Presets.value(saved, false) { !it || LicenseManager.getFeatureStoreTransmit() } ?: false
}
