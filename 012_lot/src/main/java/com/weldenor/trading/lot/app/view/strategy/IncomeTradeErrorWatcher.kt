/*
 * Keeps a label's error pseudo-class in step with the view's state: each state is mapped to its
 * error flag, repeats are dropped, and each change is applied.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.jvm.internal.Ref

@PublishedApi
internal class IncomeTradeErrorWatcher(
    private val view: IncomeTradeView,
    private val description: Ref.ObjectRef<Label>,
) {

    suspend fun watch() {
        // Suspends for as long as view.state emits; the states' error flags true, true, false
        // reach the label only as true, false.
        ErrorFlow(view.state)
            .distinctUntilChanged()
            .collect(ErrorPseudoClassCollector(description))
    }
}
