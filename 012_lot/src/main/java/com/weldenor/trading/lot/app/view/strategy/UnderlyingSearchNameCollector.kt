package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

/**
 * Shows the stock's long name in the description label, hiding the label when the name is null or blank.
 */
internal class UnderlyingSearchNameCollector(private val descriptionLabel: Label) : SmartEntryEquitiesStockNameFlowCollector {
    override suspend fun emit(value: String?) {
        // Label updates run inside fx because a JavaFX control must be changed on the application
        // thread.
        fx {
            descriptionLabel.text = value ?: ""
            // A blank but non-null name is still written to the text, yet the label stays hidden.
            descriptionLabel.isVisible = !value.isNullOrBlank()
        }
    }
}
