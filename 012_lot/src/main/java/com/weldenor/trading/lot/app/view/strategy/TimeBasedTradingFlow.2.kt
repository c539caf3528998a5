package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [upstream] の [SpxIronCondorState] を、時間ベース取引が可能かどうかを表す [Flow] に変換する。
 *
 * [SpxIronCondorState.timeBasedTradingAvailable] が true
 * かつ [SpxIronCondorState.taskRunning] が false の場合にのみ true を流す。
 */
class TimeBasedTradingFlow(private val upstream: Flow<SpxIronCondorState>) : Flow<Boolean> {
    /**
     * Each collect call collects upstream afresh, so every collector gets its own run and values
     * pass through one by one, with no distinct filtering or buffering.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { state -> collector.emit(state.timeBasedTradingAvailable && !state.taskRunning) }
    }
}
