/*
 * Exposes a SettingsState flow as a flow of only backupMaxBackups, one string per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackupMaxBackupsFlow(private val sourceFlow: Flow<SettingsState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call collects sourceFlow again through a new wrapping collector.
        sourceFlow.collect(BackupMaxBackupsCollector(collector))
    }
}
