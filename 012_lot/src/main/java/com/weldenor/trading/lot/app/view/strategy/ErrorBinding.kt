/*
 * Mirrors the view state's error flag onto the description label's error pseudo-class, touching
 * the label only when the flag actually changes.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class ErrorBinding(
    private val view: OpeningStockView,
    private val description: Ref.ObjectRef<Label>,
) {
    suspend fun bind() {
        view.state
            .map {
                it.error
            }.distinctUntilChanged()
            .collect {
                fx {
                    // The label is read from the shared reference on each change, so it must be
                    // set before the first state arrives or this throws.
                    val label: Label = description.element
                        ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
                    label.pseudoClassStateChanged(errorPClass, it)
                }
            }
    }
}
