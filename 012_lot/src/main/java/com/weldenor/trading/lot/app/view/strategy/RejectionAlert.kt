/*
 * Shows the rejection text in a modal error dialog titled "Order abgelehnt"; showAndWait keeps it
 * open until the user dismisses it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert

suspend fun showRejectionAlert(text: String): Unit = fx {
    val alert = Alert(Alert.AlertType.ERROR)
    alert.title       = "Order abgelehnt"
    alert.headerText  = "Order abgelehnt"
    alert.contentText = text
    alert.showAndWait()
}
