/*
 * Exposes any upstream flow as a flow of JavaFX images by passing each upstream value through an
 * UnderlyingSearchImageCollector that wraps the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.image.Image

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal typealias SmartEntryEquitiesImageFlow = Flow<Image>

internal class UnderlyingSearchImageFlow<T>(private val flow: Flow<T>) : SmartEntryEquitiesImageFlow {
    override suspend fun collect(collector: FlowCollector<Image>) {
        // Each call builds a new wrapper and collects the upstream flow again.
        flow.collect(UnderlyingSearchImageCollector(collector))
    }
}
