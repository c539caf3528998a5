/*
 * Collects step 2 statuses derived from the view's state flow and hands each to Step2Collector
 * with the label.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun FourtyFiveDTEView.collectStep2Status(step2: Ref.ObjectRef<Label>) {
  Step2StatusFlow(state, this)
    .distinctUntilChanged()
    .collect(Step2Collector(step2))
}
