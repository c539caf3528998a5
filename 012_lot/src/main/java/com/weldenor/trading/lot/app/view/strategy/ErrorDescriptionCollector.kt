/*
 * Sets or clears the error pseudo-class on the description label for each Boolean it receives, so
 * stylesheets can restyle the label whenever the error state changes.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

class ErrorDescriptionCollector(
    private val description: Label,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fx { description.pseudoClassStateChanged(errorPClass, value) }
    }
}
