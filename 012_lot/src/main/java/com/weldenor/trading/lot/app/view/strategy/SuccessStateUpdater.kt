/*
 * Watches the view's state for changes in its success flag, so SuccessLabelCollector toggles the
 * label's success pseudo-class only when the flag flips.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

internal class SuccessStateUpdater(
    private val view: FourDTEView,
    private val description: Ref.ObjectRef<Label>
) {
    suspend fun update() {
        // Repeated flags are dropped, so states with success true, true, false emit true, false;
        // this returns only when the state flow ends or the caller is cancelled.
        SuccessStateFlow(view.state)
            .distinctUntilChanged()
            .collect(SuccessLabelCollector(description))
    }
}
