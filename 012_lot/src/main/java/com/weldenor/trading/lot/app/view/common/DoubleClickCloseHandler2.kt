/*
 * Handles mouse events for a contract search dialog by calling closeDialog on a primary-button
 * double click, but only once the dialog holds a result.
 */
package com.weldenor.trading.lot.app.view.common

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

class DoubleClickCloseHandler2<T: Event>(private val dialog: SearchContractDialog<T>): EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        fun MouseEvent.isDoublePrimaryClick() = clickCount == 2 && button == MouseButton.PRIMARY
        // A double click while resultProperty is null is ignored and the dialog stays open.
        if (event.isDoublePrimaryClick() && dialog.resultProperty.value != null) dialog.closeDialog()
    }
}
