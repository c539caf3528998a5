package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Binds the `description` label's text to the state's `success` flag,
 * updating it only when the flag changes.
 */
private suspend fun ZeroDTEOpeningPut21View.collectDescription(description: Ref.ObjectRef<Label>) =
    state.map { it.success }.distinctUntilChanged()
        .collect { success ->
            fx { description.element.text = strategyString("zeroDteOpeningPut21.description.$success") }
        }
