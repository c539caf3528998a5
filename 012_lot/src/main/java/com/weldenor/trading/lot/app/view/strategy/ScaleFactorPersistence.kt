package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.time.Duration.Companion.seconds

// Store the defaults once the scale factor has not changed for 5 seconds
@OptIn(FlowPreview::class)
internal suspend fun TitanController.saveScaleFactorAfterPause() {
    // Only scale factor changes restart the pause timer; storing runs after five quiet seconds and
    // never returns normally.
    state
        .map { it.scaleFactor.convertedValue }
        .distinctUntilChanged()
        .debounce(5.seconds)
        .collect { storeDefaults() }
}
