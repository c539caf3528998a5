/*
 * Handles key events for a contract search dialog by calling closeDialog when Enter is pressed and
 * resultProperty is non-null; any other case is ignored.
 */
package com.weldenor.trading.lot.app.view.common

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

class EnterKeyCloseHandler2<T: Event>(private val dialog: SearchContractDialog<T>): EventHandler<KeyEvent> {
    override fun handle(event: KeyEvent) {
        if (event.code == KeyCode.ENTER && dialog.resultProperty.value != null) dialog.closeDialog()
    }
}
