/*
 * Converts each OptionOmegaState into a flag that marks a stopped run that left unfinished or
 * unsuccessful results.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class FailedResultsCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<OptionOmegaState> {
    override suspend fun emit(value: OptionOmegaState) {
        // While running, this is false. Otherwise empty results give false, and any PENDING, ERROR
        // or CANCELLED result gives true.
        val hasFailed = !value.running &&
                value.results.any { backtestResult ->
                    backtestResult.status in setOf(BacktestStatus.PENDING, BacktestStatus.ERROR, BacktestStatus.CANCELLED)
                }
        downstream.emit(hasFailed)
    }
}
