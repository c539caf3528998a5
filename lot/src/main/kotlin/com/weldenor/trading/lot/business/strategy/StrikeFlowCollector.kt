package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.observe.TrackState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Takes each tracking state of one strike of [strategy]: a hit becomes the strike's last snapshot
 * (with the best option's bid and ask), a search without a feasible option clears it; the shown
 * strike is then re-rated against its tolerance.
 */
internal class StrikeFlowCollector(
    private val strategy: SmartEntryOptionsStrategy,
    private val type: SmartEntryOptionsStrategy.StrikeType,
) : FlowCollector<TrackState<Option, Option, BidAsk>> {
    override suspend fun emit(value: TrackState<Option, Option, BidAsk>) {
        // The when has no else branch, so every TrackState kind must be handled here; a new kind
        // stops this from compiling.
        val info = when (value) {
            is TrackState.Hit -> {
                // The best option may have no quote yet, so bid and ask can be null here.
                val bidAsk = value.subjects[value.best]
                strategy.toStrikeInfo(value.best, bidAsk?.bid, bidAsk?.ask)
            }
            is TrackState.Searching, is TrackState.NoFeasible -> null
        }
        // A null entry clears the strike's snapshot, so a strike without a feasible option is no
        // longer shown with an old price.
        strategy.lastPriced[type] = info
        // Re-rating also runs after a clear, so the shown strike follows the emptied snapshot as
        // well as a new hit.
        strategy.applyFilter(type)
    }
}
