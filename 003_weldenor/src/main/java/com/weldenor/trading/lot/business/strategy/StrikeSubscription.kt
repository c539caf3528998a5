/*
 * Watches the option chain against a target price until the job is cancelled or market data fails.
 * The strike type picks the price objective and the quote side for trackOptionByQuote, and every
 * emitted match goes to StrikeFlowCollector. A market data error fails the strategy with
 * NoMarketData.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.observe.Objective
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.business.strategy.SmartEntryOptionsStrategy.StrikeType
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import java.util.concurrent.CancellationException

/**
 * Verfolgt die Optionskette auf der zum Strike-Typ passenden Quote-Seite gegen den Zielpreis.
 *
 * Marktdatenfehler lassen die Strategie scheitern.
 */
internal suspend fun SmartEntryOptionsStrategy.runStrikeSubscription(
    targetPrice: XBigNum,
    type: StrikeType,
    market: Market,
    chain: List<Option>
) {
    try {
        val target = targetPrice.toDouble()
        // With a target of 1.20, LONG_PUT and LONG_CALL watch the ask for at most 1.20, while
        // SHORT_PUT and SHORT_CALL watch the bid for at least 1.20.
        val (objective, side) = when (type) {
            StrikeType.LONG_PUT, StrikeType.LONG_CALL ->
                Objective.Target(target, Objective.Target.Bound.AT_MOST) to QuoteSide.ASK
            StrikeType.SHORT_PUT, StrikeType.SHORT_CALL ->
                Objective.Target(target, Objective.Target.Bound.AT_LEAST) to QuoteSide.BID
        }
        trackOptionByQuote(market.prices, chain, objective, side).collect(StrikeFlowCollector(this, type))
    } catch (e: CancellationException) {
        // Cancellation stops the job without failing the strategy.
        throw e
    } catch (e: Exception) {
        fail(StrategyMessage.NoMarketData(underlying.contract.symbol, true), e)
    } finally {
        // Runs on every exit, including cancellation and failure.
        SmartEntryOptionsStrategy.logger.debug("Job {} finished.", type)
    }
}
