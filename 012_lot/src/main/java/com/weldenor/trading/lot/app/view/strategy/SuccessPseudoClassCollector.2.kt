/*
 * Sets or clears the description label's success pseudo-class for each Boolean emitted into it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

class SuccessPseudoClassCollector(
    private val description: Label
) : FlowCollector<Boolean> {

    /**
     * Repeated values are applied again, and each label update goes through fx.
     */
    override suspend fun emit(value: Boolean) {
        fx { description.pseudoClassStateChanged(successPClass, value) }
    }
}
