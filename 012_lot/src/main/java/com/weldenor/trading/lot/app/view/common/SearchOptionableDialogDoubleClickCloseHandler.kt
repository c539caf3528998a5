/*
 * Closes the search dialog on a primary-button double-click, using the same non-null result check
 * as EnterKeyCloseHandler.
 */
package com.weldenor.trading.lot.app.view.common

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * Closes the dialog on a double-click while a result is available.
 */
internal class SearchOptionableDialogDoubleClickCloseHandler(
    private val dialog: SearchOptionableDialog,
) : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        // A null result makes this handler ignore the click, so it never closes the dialog without
        // a result.
        if (event.clickCount == 2
            && event.button == MouseButton.PRIMARY
            && dialog.resultProperty.value != null
        ) {
            dialog.closeDialog()
        }
    }
}
