/*
 * Applies one error flag to the label held in the shared reference by switching the errorPClass
 * pseudo-class on or off.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

class ErrorStyleUpdater(
    private val description: Ref.ObjectRef<Label>,
    private val isError: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Throws UninitializedPropertyAccessException while the reference holds no label, so the
        // label must be stored before the first flag is applied.
        val label = description.element
            ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
        label.pseudoClassStateChanged(errorPClass, isError)
    }
}
