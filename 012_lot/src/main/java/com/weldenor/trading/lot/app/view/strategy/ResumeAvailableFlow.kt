/*
 * Each upstream state yields exactly one Boolean, repeats included, and every collect subscribes
 * to upstream again because nothing is cached.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [upstream] から [SpxIronCondorState.resumeAvailable] だけを取り出した Boolean の [Flow] を作る。
 */
class ResumeAvailableFlow(private val upstream: Flow<SpxIronCondorState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emitting inside upstream's collect means a slow collector also holds back upstream.
        upstream.collect { state -> collector.emit(state.resumeAvailable) }
    }
}
