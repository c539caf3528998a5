/*
 * Keeps a description label in step with the view's boolean state: values pass through
 * ClosingPutStateFlow, distinctUntilChanged drops repeats, and ClosingPutDescriptionCollector
 * receives each change.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

internal class ClosingPutDescriptionUpdater(
    private val view: ZeroDTEClosingPutView,
    private val description: Label
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        ClosingPutStateFlow(view.state)
            .distinctUntilChanged()
            .collect(ClosingPutDescriptionCollector(description))
    }
}
