/*
 * Sets or clears the error pseudo-class on the given description label so that it matches each
 * emitted Boolean, with true setting it and false clearing it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

class ErrorPseudoClassCollector(private val description: Label) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        fx {
            description.pseudoClassStateChanged(errorPClass, value)
        }
    }

}
