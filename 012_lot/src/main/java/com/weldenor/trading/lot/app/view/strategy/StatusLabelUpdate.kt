/*
 * Sets or clears the error pseudo-class on the status label, so stylesheet rules for that class
 * apply only while an error is flagged.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label

suspend fun updateStatusLabel(statusLabel: Label, hasError: Boolean) = fx {
    statusLabel.pseudoClassStateChanged(errorPClass, hasError)
}
