/*
 * Runs one strike-search job for a strike type. It builds a flow of priced options from the
 * matching put or call list, stores each emitted option in lastPriced and then calls applyFilter
 * for that type. Long strikes search with AskStrikeFinder over an OptionChain. Short strikes use
 * StrikeFinder with a lowest-put or highest-call strike rule.
 */
package com.weldenor.trading.lot.business.strategy

import com.ds.tws.strikefinder.AskStrikeFinder
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.price.OptionChain
import com.weldenor.trading.ib.tws.price.PricedOption
import com.weldenor.trading.ib.tws.price.StrikeFinder
import com.weldenor.trading.ib.tws.price.TwsMarketDataFlow
import com.weldenor.trading.ib.tws.price.rememberPrice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only the list for the side of type is read; the other list is ignored.
 */
internal suspend fun SmartEntryStrategy.runStrikeSubscription(
    type: SmartEntryStrategy.StrikeType,
    puts: List<Option>,
    targetPrice: XBigNum,
    calls: List<Option>,
) {
    try {
        // Only a TWS-backed contract manager can provide market data; otherwise the job just ends.
        val manager = ContractManager.impl as? TwsContractManager ?: return
        // Collection runs inside useConnection, so the job suspends here until the priced-option
        // flow completes or fails.
        manager.useConnection { tws ->
            val pricedOptionFlow: Flow<PricedOption> = when (type) {
                SmartEntryStrategy.StrikeType.LONG_PUT -> {
                    val marketDataFlow = TwsMarketDataFlow(tws)
                    AskStrikeFinder(marketDataFlow, OptionChain(puts), targetPrice)
                }

                SmartEntryStrategy.StrikeType.LONG_CALL -> {
                    val marketDataFlow = TwsMarketDataFlow(tws)
                    AskStrikeFinder(marketDataFlow, OptionChain(calls), targetPrice)
                }

                SmartEntryStrategy.StrikeType.SHORT_PUT -> {
                    // rememberPrice wraps the market data only on the two short branches.
                    val marketDataFlow = TwsMarketDataFlow(tws).rememberPrice()
                    StrikeFinder(marketDataFlow, puts, StrikeFinder.LowestPutStrike(targetPrice))
                }

                SmartEntryStrategy.StrikeType.SHORT_CALL -> {
                    val marketDataFlow = TwsMarketDataFlow(tws).rememberPrice()
                    StrikeFinder(marketDataFlow, calls, StrikeFinder.HighestCallStrike(targetPrice))
                }
            }
            pricedOptionFlow.collect(object : FlowCollector<PricedOption> {
                override suspend fun emit(value: PricedOption) {
                    // Overwrites the previous option for this type, so applyFilter works on the
                    // latest one only.
                    lastPriced[type] = value
                    applyFilter(type)
                }
            })
        }
    } finally {
        // Logged on normal completion, exception or cancellation alike.
        SmartEntryStrategy.logger.debug("Job {} finished.", type)
    }
}
