/*
 * Turns settings states into masked license-key strings by collecting the source through a
 * LicenseKeyMaskCollector on every collect call.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LicenseKeyMaskFlow(private val source: Flow<SettingsState>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    source.collect(LicenseKeyMaskCollector(collector))
  }
}
