package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Toggles successPClass on the label so stylesheet rules follow the success flag.
 */
internal class SuccessLabelCollector(
    private val description: Ref.ObjectRef<Label>
): FlowCollector<Boolean> {
    override suspend fun emit(success: Boolean) {
        // JavaFX nodes may only be changed on the FX application thread, so the update runs inside
        // fx.
        fx {
            // The label is set lazily by the view; it must be initialized by now.
            val label = description.element ?: throw UninitializedPropertyAccessException("description")
            // True adds the pseudo-class and false removes it, so a later false clears an earlier
            // success style.
            label.pseudoClassStateChanged(successPClass, success)
        }
    }
}
