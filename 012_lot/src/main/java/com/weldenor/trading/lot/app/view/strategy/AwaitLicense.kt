/*
 * Suspends until the license flow emits true, then marks the controller state as licensed.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.license.LicenseManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal suspend fun TitanController.awaitLicense(scope: CoroutineScope) {
    // first stops collecting once a true value arrives; false values are skipped.
    LicenseManager.featureStoreTransmitState(scope).first { it }
    state.update { it.copy(licensed = true) }
}
