/*
 * Sets the trades label's error pseudo-class on the FX thread for each Boolean it receives. The
 * label is read from the Ref only when a value arrives, so it may be assigned after collection
 * starts.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class TradesCollector(
    private val trades: Ref.ObjectRef<Label>
) : FlowCollector<Boolean> {
    override suspend fun emit(isError: Boolean) {
        fx {
            // The label is assigned late; fail like an uninitialized lateinit property.
            val label: Label = trades.element
                ?: throw UninitializedPropertyAccessException("lateinit property trades has not been initialized")
            // True adds the error pseudo-class and false removes it, so stylesheet rules for that
            // class decide how an error looks.
            label.pseudoClassStateChanged(errorPClass, isError)
        }
    }
}
