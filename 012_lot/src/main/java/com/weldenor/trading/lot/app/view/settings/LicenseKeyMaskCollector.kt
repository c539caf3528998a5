/*
 * Emits the maskLicenseKey result for each state's licenseKey, passing no other state field
 * downstream.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class LicenseKeyMaskCollector(private val downstream: FlowCollector<String>) :
  FlowCollector<SettingsState> {
  override suspend fun emit(value: SettingsState) {
    downstream.emit(maskLicenseKey(value.licenseKey))
  }
}
