/*
 * Sets or clears the success pseudo-class on the description label for every Boolean it receives,
 * making the change inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

class SuccessEmitter(private val description: Ref.ObjectRef<Label>) : FlowCollector<Boolean> {
    override suspend fun emit(success: Boolean) {
        fx {
            // Throws if the shared label reference is still unset when a value arrives.
            val label: Label = description.element
                ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
            label.pseudoClassStateChanged(successPClass, success)
        }
    }
}
