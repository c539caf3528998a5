/*
 * Flow collector that turns a label's success pseudo-class on or off for each Boolean it receives,
 * doing the update inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class SuccessLabelCollector(
    private val description: Ref.ObjectRef<Label>
) : FlowCollector<Boolean> {

    /**
     * The label is read at emission, not at construction, so it may be set after this collector
     * exists; repeated values are not filtered here.
     */
    override suspend fun emit(value: Boolean) {
        fx {
            // The label is assigned later; an unset one fails like an uninitialized lateinit.
            val label = description.element
                ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
            label.pseudoClassStateChanged(successPClass, value)
        }
    }
}
