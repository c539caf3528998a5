/*
 * Keeps the description label's success pseudo-class in step with the success flag of the view's
 * state, letting CSS style a successful outcome.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class SuccessLabelUpdate(
    private val view: MagicMahomesView,
    private val description: Label,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only changes of the success flag pass on, so re-emitted states with the same flag cause
        // no label update.
        view.state.map { it.success }
            .distinctUntilChanged()
            .collect {
                fx {
                    description.pseudoClassStateChanged(
                        successPClass,
                        it
                    )
                }
            }
    }
}
