/*
 * Writes each emitted ticker into a Label's text inside the fx block.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

class TickerLabelCollector<T>(private val tickerLabel: Label) : FlowCollector<String?> {
    override suspend fun emit(ticker: String?) {
        fx {
            // A null ticker is skipped, so the label keeps its previous text.
            if (ticker != null) {
                tickerLabel.text = ticker
            }
        }
    }
}
