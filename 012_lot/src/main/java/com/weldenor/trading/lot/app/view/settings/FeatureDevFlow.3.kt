package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold [Flow] that maps each [SettingsState] to its [SettingsState.featureDev] flag. */
internal class FeatureDevFlow(private val upstream: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream state emits one value, duplicates included; nothing is emitted before
        // upstream emits.
        upstream.collect { collector.emit(it.featureDev) }
    }
}
