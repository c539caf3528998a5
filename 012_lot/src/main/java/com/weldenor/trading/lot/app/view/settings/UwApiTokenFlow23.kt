/*
 * Maps a SettingsState flow to a Flow<String> of its uwApiToken, collecting the source once per
 * collect call.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UwApiTokenFlow23(
    private val source: Flow<SettingsState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>): Unit = source.collect(UwApiTokenCollector23(collector))
}
