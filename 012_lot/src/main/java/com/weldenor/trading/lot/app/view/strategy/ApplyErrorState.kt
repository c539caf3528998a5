/*
 * Sets or clears the errorPClass pseudo-class on the label held in a shared reference, following
 * isError.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import javafx.scene.control.Label
import kotlin.jvm.internal.Ref

fun applyErrorState(description: Ref.ObjectRef<Label>, isError: Boolean) {
  val label: Label = description.element
    ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
  label.pseudoClassStateChanged(errorPClass, isError)
}
