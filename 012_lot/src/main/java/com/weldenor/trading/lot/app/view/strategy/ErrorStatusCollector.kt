/*
 * Turns the error pseudo-class on a status label on or off for each boolean it receives, so
 * stylesheet rules can restyle the label while in error.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorStatusCollector(private val status: Label) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fx { status.pseudoClassStateChanged(errorPClass, value) }
    }
}
