/*
 * Inline form of observeShortCallValidity's pipeline, using map and a lambda in place of the
 * collector classes.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

public suspend fun SmartEntryOptionsView.observeStateSeven(self: Label): Unit {
        state.map { !it.shortCallStrikeValid }
                .distinctUntilChanged()
                .collect { invalid ->
                        fx { toggleError(self.styleClass, invalid) }
                }
}
