/*
 * Watches the view's state for changes in its error flag and passes each changed flag, together
 * with the label reference, to ErrorLabelCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

internal class ErrorStateUpdater(
    private val view: FourDTEView,
    private val description: Ref.ObjectRef<Label>
) {
    suspend fun update() {
        // Repeated flags are dropped, so states with error false, false, true emit false, true;
        // this returns only when the state flow ends or the caller is cancelled.
        ErrorStateFlow(view.state)
            .distinctUntilChanged()
            .collect(ErrorLabelCollector(description))
    }
}
