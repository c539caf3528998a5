/*
 * Sets or clears a label's success pseudo-class from each Boolean it receives, inside an fx block,
 * so that styles can react to the success state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

@PublishedApi
internal class SuccessPseudoClassCollector(
    private val description: Ref.ObjectRef<Label>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // The label is read at emit time, so the shared reference may be filled in after this
        // collector is built; if it is still null, emit throws
        // UninitializedPropertyAccessException.
        fx {
            (description.element
                ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized"))
                .pseudoClassStateChanged(successPClass, value)
        }
    }
}
