/*
 * Keeps the description label's error styling in step with the isError flag of the view state.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class ErrorStateWatcher(
    private val view: SmartEntryOptionsView,
    private val description: Label,
) {

    suspend fun run() {
        // distinctUntilChanged passes the first value, then only changes, so repeated flags skip
        // the collector.
        view.state
            .map { state -> state.isError }
            .distinctUntilChanged()
            .collect(ErrorPseudoClassCollector(description))
    }

}
