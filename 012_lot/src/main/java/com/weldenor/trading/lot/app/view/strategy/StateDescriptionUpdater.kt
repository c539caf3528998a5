/*
 * Keeps a label showing the active or idle description, following the view state's active flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Updates the state description whenever the active flag changes. */
internal class StateDescriptionUpdater(
    private val view: SmartEntryEquitiesView,
    private val description: Label,
) {
    suspend fun run() {
        // Repeated flag values are dropped, so other state updates leave the label alone, while
        // the first value always sets it.
        view.state
            .map { it.isActive }
            .distinctUntilChanged()
            .collect { isActive ->
                description.text = if (isActive) stateActiveDescription() else stateIdleDescription()
            }
    }
}
