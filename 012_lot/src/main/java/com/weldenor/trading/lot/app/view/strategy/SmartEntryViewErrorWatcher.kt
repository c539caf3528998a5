package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged

class SmartEntryViewErrorWatcher(
    private val view: SmartEntryView,
    private val description: Label,
) {
    // Toggles the error pseudo-class on the description whenever the state's error flag changes
    suspend fun watch() {
        // distinctUntilChanged drops repeated flags, so the label's pseudo-class is only touched
        // when the error state actually flips.
        MappedErrorFlow(view.state)
            .distinctUntilChanged()
            .collect(ErrorDescriptionCollector(description))
    }
}
