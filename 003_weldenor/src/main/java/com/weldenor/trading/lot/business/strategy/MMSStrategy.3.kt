/*
 * Tracks one option strike for a short leg and one for a long leg, and publishes both in one
 * MMSState flow. runStrikeFinder subscribes to a quote tracker with a price target. The short leg
 * looks at bids that are at least the target, and the long leg at asks that are at most the
 * target. Each Hit stores the best option's strike info and a validity flag, while Searching or
 * NoFeasible clears that leg. awaitLeg follows an order's state flow until it reaches an
 * asynchronously terminal state, logging each change on the way.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.observe.Objective
import com.weldenor.trading.common.observe.TrackState
import com.weldenor.trading.lot.business.strategy.state.MMSState
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrikeInfo

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

import mu.KotlinLogging

class MMSStrategy(
    private val config: LotScenarioConfig.MmsConfig,
    private val orderIO: OrderIO,
    private val consumer: ILotConsumer,
    private val notify: LotNotifier? = null,
) {
    /**
     * Starts from a default MMSState and is shared by both legs' finders. Every write goes through
     * update, so concurrent short and long writes each copy the latest value and keep the other
     * leg's fields.
     */
    private val state = MutableStateFlow(MMSState())

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Selects which pair of fields a finder writes: shortInfo/shortValid or longInfo/longValid.
     */
    private enum class StrikeLeg {
        LONG,
        SHORT,
    }

    /** Live view of the struck strikes (short/long), valid flags and the current phase. */
    fun stateFlow(): StateFlow<MMSState> = state

    /** Wartet, bis der Auftragszustand ab [initial] die Abbruchbedingung erfüllt; ohne [initial] sofort null. */
    private suspend fun awaitLeg(
        orderManager: IOrderManager,
        initial: OrderState?,
        label: OrderLabel,
        symbol: String,
    ): OrderState? {
        if (initial == null) return null
        // Nur Zustandswechsel protokollieren, nicht jede Wiederholung desselben Zustands.
        var lastLogged: OrderState? = null
        // first suspends until a state with isAsyncTerminal arrives and returns it. Because onEach
        // runs before the predicate, that terminal state is logged too.
        return orderManager.stateFlow(initial)
            .onEach { s ->
                if (s != lastLogged) { lastLogged = s; orderIO.logState(symbol, label, s) }
            }
            .first { it.isAsyncTerminal }
    }

    /**
     * Eine Strike-Nachführung für [leg]. Track → setze den Strike aus dem Best; clear bei Verlust.
     * Bei einem Fehler wird der Strike geleert.
     */
    private suspend fun runStrikeFinder(
        market: Market,
        leg: StrikeLeg,
        right: Right,
        options: List<Option>,
        targetPrice: Double,
        tolerance: Double,
    ) {
        try {
            val isShort = leg == StrikeLeg.SHORT
            val objective: Objective.Target = if (isShort) {
                Objective.Target(targetPrice, Objective.Target.Bound.AT_LEAST)
            } else {
                Objective.Target(targetPrice, Objective.Target.Bound.AT_MOST)
            }
            // The quote side follows the bound, so the short leg is matched on bids and the long
            // leg on asks.
            val quoteSide = if (isShort) QuoteSide.BID else QuoteSide.ASK
            trackOptionByQuote(market.prices, options, objective, quoteSide).collect { state ->
                when (state) {
                    is TrackState.Hit -> {
                        // If the best key is missing from subjects, both bid and ask are passed to
                        // toStrikeInfo as null.
                        val bidAsk = state.subjects[state.best]
                        applyStrike(leg, toStrikeInfo(state.best, bidAsk?.bid, bidAsk?.ask), targetPrice, tolerance)
                    }
                    is TrackState.Searching, is TrackState.NoFeasible -> clearStrike(leg)
                }
            }
        } catch (c: CancellationException) {
            // Cancellation is rethrown untouched, so a cancelled finder does not clear its strike
            // or log an error.
            throw c
        } catch (e: Exception) {
            logger.error(e) { "MMS: Strike-Nachführung $leg ($right, Ziel $targetPrice ±$tolerance) abgebrochen — Strike bleibt leer" }
            // Clearing after a failure keeps a strike from the last Hit from staying in the state.
            clearStrike(leg)
        }
    }

    /**
     * Info and flag are reset together, so a leg is never left valid without info.
     */
    private fun clearStrike(leg: StrikeLeg) = state.update {
        when (leg) {
            StrikeLeg.SHORT -> it.copy(shortInfo = null, shortValid = false)
            StrikeLeg.LONG -> it.copy(longInfo = null, longValid = false)
        }
    }

    /**
     * Info is stored even when it is invalid. For example, with target 2.00 and tolerance 0.10, a
     * mid of 2.08 is valid (0.08 ≤ 0.10), while a mid of 2.15 is kept but flagged invalid.
     */
    private fun applyStrike(leg: StrikeLeg, info: StrikeInfo, targetPrice: Double, tolerance: Double) {
        // Gültig, wenn der Mid-Preis höchstens [tolerance] vom Zielpreis abweicht.
        val valid = abs(info.midPrice() - targetPrice) <= tolerance
        state.update {
            when (leg) {
                StrikeLeg.SHORT -> it.copy(shortInfo = info, shortValid = valid)
                StrikeLeg.LONG -> it.copy(longInfo = info, longValid = valid)
            }
        }
    }
}
