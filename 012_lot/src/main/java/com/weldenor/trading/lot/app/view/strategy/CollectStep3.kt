/*
 * Passes each distinct change of the view state's error flag to a Step3Collector built around the
 * step3 label reference.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import kotlin.jvm.internal.Ref

private suspend fun ZeroDTEOpeningPut21View.collectStep3(step3: Ref.ObjectRef<Label>) {
    state
        .map { it.error }
        .distinctUntilChanged()
        .collect(Step3Collector(step3))
}
