/*
 * Receives success flags and applies each one to a label as the successPClass pseudo-class, so CSS
 * rules for that class follow the flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

internal class SuccessLabelCollector(
    private val description: Label
) : FlowCollector<Boolean> {

    override suspend fun emit(success: Boolean) {
        fx {
            // A true flag activates the pseudo-class and false deactivates it, so false followed
            // by true switches the success style on.
            description.pseudoClassStateChanged(successPClass, success)
        }
    }
}
