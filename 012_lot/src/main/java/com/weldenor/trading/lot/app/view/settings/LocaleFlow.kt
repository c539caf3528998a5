package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms a Flow of SettingsState into a Flow of String representing locale.
 */
class LocaleFlow(private val source: Flow<SettingsState>) : Flow<String> {
    /**
     * Every collect call collects the source again, so upstream work repeats per collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocaleFlowCollector(collector))
    }
}
