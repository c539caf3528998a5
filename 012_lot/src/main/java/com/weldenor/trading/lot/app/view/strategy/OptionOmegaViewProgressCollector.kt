package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewProgressCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<OptionOmegaState> {

    override suspend fun emit(value: OptionOmegaState) {
        // Both COMPLETED and ERROR count as done, so failed backtests still advance progress.
        val done = value.results.count { it.status == BacktestStatus.COMPLETED || it.status == BacktestStatus.ERROR }
        // Falls back to the number of parsed configs while no results exist yet
        val total = value.results.size.takeIf { it > 0 } ?: value.parsedConfigs.size
        // Example: 3 finished of 5 results gives "Ausgeführt 3/5"; no results with 4 configs gives
        // "Ausgeführt 0/4".
        collector.emit("Ausgeführt $done/$total" as T)
    }
}
