package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the P&L quality hint of each open-trades state.
class QualityHintFlow(private val source: Flow<OpenTradesState>) : Flow<PnlQualityHint> {
    /**
     * Each state yields exactly one hint, in source order; nothing is conflated or deduplicated,
     * and errors from the source propagate unchanged.
     */
    override suspend fun collect(collector: FlowCollector<PnlQualityHint>) =
        source.collect { collector.emit(it.quality) }
}
