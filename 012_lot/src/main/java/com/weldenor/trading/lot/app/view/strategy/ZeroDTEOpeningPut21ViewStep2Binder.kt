/*
 * Drives the step 2 label from the view's state: each state becomes a status, and only changed
 * statuses reach the label.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.jvm.internal.Ref

/**
 * Биндит шаг `"2"` чек-листа.
 */
internal suspend fun ZeroDTEOpeningPut21View.bindStep2(step2: Ref.ObjectRef<Label?>) {
    // Collection suspends the caller for as long as state keeps emitting.
    ZeroDTEOpeningPut21ViewStep2MapFlow(state, this)
        .distinctUntilChanged()
        .collect(ZeroDTEOpeningPut21ViewStep2Collector(step2))
}
