/*
 * Maps a flow of nullable Ints into LotTextFieldState values by collecting upstream through
 * FourDTEViewMap2Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewMap2Flow(private val upstream: kotlinx.coroutines.flow.Flow<Int?>) :
    kotlinx.coroutines.flow.Flow<LotTextFieldState<Int?>> {

    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int?>>) {
        // Each collect starts its own upstream collection.
        upstream.collect(FourDTEViewMap2Collector(collector));
    }
}
