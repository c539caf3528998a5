/*
 * Reflects each Boolean it receives on the given label by setting or clearing the errorPClass
 * pseudo-class, inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

class ErrorStateCollector(private val description: Label) : FlowCollector<Boolean> {
    /**
     * The label change is wrapped in fx, and repeated equal values are not filtered here.
     */
    override suspend fun emit(value: Boolean) = fx {
        description.pseudoClassStateChanged(errorPClass, value)
    }
}
