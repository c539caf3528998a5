/*
 * Toggles the status label's error styling each time the load-error flag changes, skipping
 * repeated equal values.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun EquityGrowthSystemView.watchLoadErrors(statusLabel: Label) =
    state.hasLoadError()
        .distinctUntilChanged()
        .collect(StatusCollector(statusLabel))
