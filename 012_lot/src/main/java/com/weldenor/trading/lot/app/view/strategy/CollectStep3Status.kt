/*
 * Collects step 3 statuses derived from the view's state flow and hands each to Step3Collector
 * with the label.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun FourtyFiveDTEView.collectStep3Status(step3: Ref.ObjectRef<Label>) {
  Step3StatusFlow(state, this)
    .distinctUntilChanged()
    .collect(Step3Collector(step3))
}
