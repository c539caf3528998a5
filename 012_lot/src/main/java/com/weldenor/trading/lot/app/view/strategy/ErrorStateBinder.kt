/*
 * Mirrors the view state's error flag onto the description label's error pseudo-class, dropping
 * repeated values so only actual changes touch the label.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.distinctUntilChanged

internal class ErrorStateBinder(
    private val view: FourtyFiveDTEView,
    private val description: Ref.ObjectRef<Label>
) {

    suspend operator fun invoke() {
        ErrorStateFlow(view.state)
            .distinctUntilChanged()
            .collect { isError ->
                fx {
                    // The label must already be set in the reference when the first state arrives,
                    // or collection stops with this exception.
                    val label = description.element
                        ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
                    label.pseudoClassStateChanged(errorPClass, isError)
                }
            }
    }
}
