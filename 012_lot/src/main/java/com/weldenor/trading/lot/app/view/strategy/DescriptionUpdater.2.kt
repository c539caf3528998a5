package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Binds the strategy description to the view's current [ZeroDTEOpeningPutIWMState],
 * updating it only when the mapped value changes.
 */
internal class DescriptionUpdater(
    private val view: ZeroDTEOpeningPutIWMView,
    private val description: Ref.ObjectRef<Label?>
) {
    /**
     * Suspends for as long as the state flow keeps emitting; equal consecutive descriptions are
     * dropped so the label is not rewritten.
     */
    suspend fun run() {
        view.state
            .asDescriptionFlow()
            .distinctUntilChanged()
            .collect(DescriptionCollector(description.element!!))
    }
}
