package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/*
 * Flags the label as an error while the short call strike is invalid
 */
fun callStrikeErrorToggle(
    view: SmartEntryView,
    label: Label
): suspend CoroutineScope.() -> Unit = {
    view.state
        .map { !it.shortCallStrikeValid }
        .distinctUntilChanged()
        .collect {
            // Runs only when validity flips, because repeated equal values are dropped upstream,
            // so unrelated state changes never touch the label's style classes.
            fx {
                // The flag is true while the call strike is invalid, so error styling is applied
                // then and removed once valid.
                label.styleClass.toggleError(it)
            }
        }
}
