/*
 * Sets or clears the error pseudo-class on the order message label from each Boolean it receives.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector

internal class OrderMessageErrorCollector(
    private val orderMessage: Label,
) : FlowCollector<Boolean> {
    /**
     * The label change runs inside the fx block and uses the Boolean as it is, so false removes
     * the style.
     */
    override suspend fun emit(isError: Boolean) = fx {
        orderMessage.pseudoClassStateChanged(errorPClass, isError)
    }
}
