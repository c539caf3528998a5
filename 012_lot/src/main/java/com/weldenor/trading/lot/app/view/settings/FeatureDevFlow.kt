/*
 * Maps a settings-state flow to featureDev flags; each collect call collects the source anew
 * through a FeatureDevCollector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureDevFlow(private val source: Flow<SettingsState>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(FeatureDevCollector(collector))
  }
}
