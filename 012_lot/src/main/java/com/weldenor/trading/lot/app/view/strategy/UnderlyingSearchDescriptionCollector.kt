/*
 * Shows each emitted description in a label, and hides the label when the text is null or blank.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector

class UnderlyingSearchDescriptionCollector(
    private val descriptionLabel: Label,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        fx {
            // Null clears the text rather than leaving the previous one.
            descriptionLabel.text = value ?: ""
            descriptionLabel.isVisible = !value.isNullOrBlank()
        }
    }
}
