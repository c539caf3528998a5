/*
 * Applies each emitted success flag to a label's success pseudo-class on the FX thread.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class SuccessLabelCollector(
    private val description: Ref.ObjectRef<Label>,
): FlowCollector<Boolean> {

    // Toggles the success pseudo-class on the description label on the FX thread
    override suspend fun emit(value: Boolean) = fx {
        // The label is read at every emission rather than at construction, so the reference may be
        // filled after collection starts; if it is still empty, emit throws.
        val label = description.element
            ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
        label.pseudoClassStateChanged(successPClass, value)
    }
}
