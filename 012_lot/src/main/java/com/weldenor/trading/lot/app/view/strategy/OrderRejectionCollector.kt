/*
 * Shows each rejection text emitted into this collector as a modal error alert on the FX thread.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import kotlinx.coroutines.flow.FlowCollector

object OrderRejectionCollector : FlowCollector<String> {
    override suspend fun emit(
        value: String
    ) {
        fx {
            // Alert muss im FX-Dispatcher erzeugt werden.
            val alert = Alert(Alert.AlertType.ERROR).apply {
                title = "Order abgelehnt"
                headerText = "Order abgelehnt"
                contentText = value
            }
            // showAndWait returns only once the user closes the alert.
            alert.showAndWait()
        }
    }
}
