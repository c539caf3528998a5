/*
 * Keeps a label in step with the strategy state by deriving a description from each state and
 * handing it to the label collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

class FourtyFiveDTEViewDescriptionBinder(
    private val view: FourtyFiveDTEView,
    private val description: Ref.ObjectRef<Label>,
) {
    suspend fun bind() {
        view.state
            .stateDescription()
            .distinctUntilChanged()
            .collect(FourtyFiveDTEViewDescriptionCollector(description))
    }
}
