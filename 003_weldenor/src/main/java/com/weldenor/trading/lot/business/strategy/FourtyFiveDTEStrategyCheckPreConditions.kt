/*
 * Runs the 45DTE pre-trade checklist without placing an order: it marks the strategy Running,
 * checks the weekday and the New York time window, then measures the opening gap from 30-minute
 * candles, writing each result into the shared state as a step. The option step is set only if
 * neither step is an Error, either from the confirmed contracts or through
 * determineAndPublishPreview. A final update sets Idle with a summary message, and a finally block
 * clears a Running status left behind by an exception.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/**
 * Führt nur die Vorbedingungs-Prüfungen durch ([stepWeekdayTime], [stepGap]) und ermittelt wo
 * möglich die Contracts. Der Order wird NICHT platziert.
 */
internal suspend fun FourtyFiveDTEStrategy.checkPreConditions(
    confirmedContracts: List<Option>?,
    market: Market,
) = coroutineScope {
    try {
        // Steps are reset and Running is set in one update before any step is written, and the
        // finally block uses Running to detect an aborted run.
        state.update {
            it
                .resetSteps()
                .copy(status = StrategyStatus.Running, message = StrategyMessage.StartingPrecheck)
        }

        val weekdayTimeStatus =
            when {
                // The weekday is checked before the time, so on an invalid day the step reports
                // InvalidWeekday even if the time is also outside validTimeNY.
                today(newYorkTimezone).dayOfWeek !in validDays -> ChecklistStepStatus.Error(StrategyMessage.InvalidWeekday)

                now(newYorkTimezone).time !in validTimeNY ->
                    ChecklistStepStatus.Error(
                        StrategyMessage.OutsideTimeWindow(
                            timezone = newYorkTimezone.toString(),
                            window = validTimeNY.toString(),
                            localTimezone = PreConfiguration.state.value.timezone.toString(),
                            localTime = validTimeLocal.toString(),
                        ),
                    )

                else -> ChecklistStepStatus.Success(StrategyMessage.WeekdayTimeWindowOk)
            }
        setStep(stepWeekdayTime, weekdayTimeStatus)

        // The gap step is evaluated even when the weekday/time step failed; only the contract
        // lookup below depends on both steps.
        val gapStatus =
            when {
                // Before sessionOpenNY the step fails at once, and no market data is requested.
                now(newYorkTimezone).time < FourtyFiveDTEStrategy.sessionOpenNY -> ChecklistStepStatus.Error(StrategyMessage.SessionNotOpened)
                else ->
                    run {
                        try {
                            val priceAtRoot = market.prices.getPrice(underlying)
                        } catch (e: MarketDataNotAvailableException) {
                            logger.warn(e) { "45DTE: keine Marktdaten für ${underlying.symbol}" }
                            // A missing price ends the gap step here with an Error built from the
                            // exception, and no candles are requested.
                            return@run ChecklistStepStatus.Error(e.toStrategyMessage(underlying.symbol))
                        }

                        // Four days back reaches the last trading session even across a weekend.
                        // Regular trading hours only, so the candle just before 9:30 is the
                        // last one of the previous session.
                        val candles30min4days =
                            market.prices.getCandles(
                                CandleRequest(
                                    contract = underlying,
                                    size = CandleSize.M30,
                                    from = now().minus(4.days),
                                    to = now(),
                                    rthOnly = true,
                                ),
                            )

                        // The opening candle must start exactly at 9:30 New York time today, and
                        // the candle before it in the list supplies the previous close.
                        val candle9_30_10_00 = candles30min4days.firstOrNull { it.start == today(newYorkTimezone).atTime(9, 30).toInstant(newYorkTimezone) }
                        // If the opening candle is first in the list, getOrNull(-1) yields null
                        // and the step reports NoHistoricalData.
                        val lastCandleBefore = candle9_30_10_00?.let { candles30min4days.getOrNull(candles30min4days.indexOf(it) - 1) }

                        // we want to be sure that we have candles
                        if (candle9_30_10_00 == null || lastCandleBefore == null) {
                            ChecklistStepStatus.Error(StrategyMessage.NoHistoricalData)
                        } else {
                            val prevClose = lastCandleBefore.closeAsDouble
                            val open = candle9_30_10_00.openAsDouble
                            if (prevClose == null || open == null) {
                                ChecklistStepStatus.Error(StrategyMessage.NoCandlePrices)
                            } else {
                                // Both gaps are fractions of prevClose: a prevClose of 100 and an
                                // open of 98 give a gapDown of 0.02 and a gapUp of -0.02, so only
                                // maxGapDown can fail that case.
                                val gapDown = (prevClose - open) / prevClose
                                val gapUp = (open - prevClose) / prevClose

                                // The comparisons are strict, so a gap exactly equal to its limit
                                // still passes.
                                if (gapDown > maxGapDown) ChecklistStepStatus.Error(StrategyMessage.MarketConditionMet(false))
                                else if (gapUp > maxGapUp) ChecklistStepStatus.Error(StrategyMessage.MarketConditionMet(false))
                                else ChecklistStepStatus.Success(StrategyMessage.MarketConditionMet(true))
                            }
                        }
                    }
            }
        setStep(stepGap, gapStatus)

        // Contracts nur dann abrufen, wenn Zeitfenster und Gap ok
        if (weekdayTimeStatus !is ChecklistStepStatus.Error && gapStatus !is ChecklistStepStatus.Error) {
            when {
                // A confirmed list that is non-null but empty still marks the option step Success,
                // with an empty symbol string.
                confirmedContracts != null ->
                    setStep(
                        stepOption,
                        ChecklistStepStatus.Success(
                            StrategyMessage.ContractConfirmed(confirmedContracts.joinToString(" / ") { it.symbol }),
                        ),
                    )

                else -> determineAndPublishPreview(market)
            }
        }

        // Abschlussbeschreibung
        state.update { st ->
            val failed = st.failedStepKeys
            st.copy(
                status = StrategyStatus.Idle,
                message =
                    when {
                        // canPlaceOrder is tested before the failed step keys, and
                        // PreconditionsNotMet covers the case where neither holds.
                        st.canPlaceOrder -> StrategyMessage.PrecheckSuccess
                        failed.isNotEmpty() -> StrategyMessage.PrecheckFailed(failed)
                        else -> StrategyMessage.PreconditionsNotMet
                    },
            )
        }
    } finally {
        // On the normal path the status is already Idle, so this acts only when an exception left
        // Running, and the exception still propagates.
        if (state.value.status == StrategyStatus.Running) {
            state.update {
                it.copy(
                    status = StrategyStatus.Idle,
                )
            }
        }
    }
}
