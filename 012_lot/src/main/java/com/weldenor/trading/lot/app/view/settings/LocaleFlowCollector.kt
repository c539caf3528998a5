package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects SettingsState emissions and transforms each value to a String for the locale.
 */
class LocaleFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<SettingsState> {
    /**
     * Forwards the locale unchanged, including an empty string; no filtering or validation happens
     * here.
     */
    override suspend fun emit(value: SettingsState) {
        collector.emit(value.locale)
    }
}
