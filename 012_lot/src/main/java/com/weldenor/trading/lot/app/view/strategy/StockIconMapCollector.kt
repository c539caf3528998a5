/*
 * Casts each incoming value to SmartEntryEquitiesState and forwards its stockIcon, which may be
 * null, to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.image.Image

import kotlinx.coroutines.flow.FlowCollector

class StockIconMapCollector<T> (private val downstream: FlowCollector<Image?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value of any other type throws ClassCastException here.
        val state = value as SmartEntryEquitiesState
        downstream.emit(state.stockIcon)
    }
}
