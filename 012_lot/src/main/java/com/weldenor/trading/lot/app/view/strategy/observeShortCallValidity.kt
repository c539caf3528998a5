/*
 * Drives toggleError on the label from short-call strike validity; collect suspends until state
 * completes.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged

public suspend fun SmartEntryOptionsView.observeShortCallValidity(self: Label): Unit {
        ShortCallValidFlow(state)
                .distinctUntilChanged()
                .collect(InvalidFlagCollector(self))
}
