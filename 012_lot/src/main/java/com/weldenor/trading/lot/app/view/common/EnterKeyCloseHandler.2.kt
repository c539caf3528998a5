package com.weldenor.trading.lot.app.view.common

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

/**
 * Closes the dialog when Enter is pressed while a result is available.
 */
internal class EnterKeyCloseHandler(
    private val dialog: SearchOptionableDialog,
) : EventHandler<KeyEvent> {

    override fun handle(event: KeyEvent) {
        // Any other key, or Enter before a result is selected, leaves the dialog open so typing in
        // the search field is unaffected.
        if (event.code == KeyCode.ENTER && dialog.resultProperty.value != null) {
            dialog.closeDialog()
        }
    }
}
