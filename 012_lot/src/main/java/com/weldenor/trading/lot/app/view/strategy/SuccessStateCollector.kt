/*
 * Sets the description label's success pseudo-class to each incoming Boolean inside fx, and
 * applies repeated values as well because it does no de-duplication of its own.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class SuccessStateCollector(
    private val description: Ref.ObjectRef<Label>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fx {
            // Throws if the label is still missing from the reference when a value arrives.
            val label = description.element
                ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
            label.pseudoClassStateChanged(successPClass, value)
        }
    }
}
