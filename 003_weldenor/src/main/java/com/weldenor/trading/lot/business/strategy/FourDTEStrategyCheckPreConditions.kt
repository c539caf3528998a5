/*
 * Runs the 4DTE pre-trade checklist and records each step's result on the strategy's shared state
 * flow. It first marks the state Running and resets the steps. It then checks the New York weekday
 * and time window, and checks the gap between the previous 30-minute regular-hours candle's close
 * and the open of today's 09:30 New York candle. The option step runs only when neither earlier
 * step is an Error. The state then returns to Idle with a summary message, and a finally block
 * covers runs that end early.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.today
import com.weldenor.trading.common.now
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toDouble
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

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.update
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/**
 * A non-null confirmedContract skips the option lookup and marks the option step successful
 * directly; market supplies the prices and candles for the gap step.
 */
internal class FourDTEStrategyCheckPreConditions(
    val strategy: FourDTEStrategy,
    val confirmedContract: Option?,
    val market: Market,
) {
    suspend operator fun invoke() {
        try {
            // The step reset and the Running status are applied in one atomic update, before any
            // step is evaluated.
            strategy.state.update {
                it.resetSteps().copy(
                    status = StrategyStatus.Running,
                    message = StrategyMessage.StartingPrecheck,
                )
            }

            // Step 1 — Wochentag + Uhrzeit (NY)
            val stepWeekdayTimeStatus = when {
                // The weekday test comes first, so an invalid day reports InvalidWeekday even when
                // the time is also outside the window.
                today(newYorkTimezone).dayOfWeek !in strategy.validDays ->
                    ChecklistStepStatus.Error(StrategyMessage.InvalidWeekday)

                // The error carries the New York window together with the strategy's local-time
                // equivalent and the configured local timezone.
                now(newYorkTimezone).time !in strategy.validTimeNY ->
                    ChecklistStepStatus.Error(
                        StrategyMessage.OutsideTimeWindow(
                            timezone = newYorkTimezone.toString(),
                            window = strategy.validTimeNY.toString(),
                            localTimezone = PreConfiguration.state.value.timezone.toString(),
                            localTime = strategy.validTimeLocal.toString(),
                        )
                    )

                else ->
                    ChecklistStepStatus.Success(StrategyMessage.WeekdayTimeWindowOk)
            }
            // The status is also kept in a local value because the option step below is gated on
            // it.
            strategy.setStep(strategy.stepWeekdayTime, stepWeekdayTimeStatus)

            // Step 2 — Gap Up / Down (Schlusskurs der vorherigen Kerze vs 09:30 NY Open)
            val stepGapStatus = when {
                // 1. Market not yet opened
                now(newYorkTimezone).time < FourDTEStrategy.sessionOpenNY ->
                    ChecklistStepStatus.Error(StrategyMessage.SessionNotOpened)

                else -> {
                    // Reached only at or after the New York session open, since earlier times end
                    // the step with SessionNotOpened.
                    val marketData = market.prices
                    val underlying = strategy.underlying

                    // 2. Check if a price is already available — no need to query candles if not
                    val priceException = try {
                        // The returned price is discarded; the call only probes availability, and
                        // a MarketDataNotAvailableException becomes a value instead of escaping.
                        marketData.getPrice(underlying)
                        null
                    } catch (e: MarketDataNotAvailableException) {
                        e
                    }

                    when {
                        priceException != null -> {
                            // The missing-data exception is logged and turned into the step's
                            // error message, so no candles are requested.
                            logger.warn(priceException) { "4DTE: keine Marktdaten für ${strategy.underlying.symbol}" }
                            ChecklistStepStatus.Error(priceException.toStrategyMessage(strategy.underlying.symbol))
                        }

                        else -> {
                            // 3. Now -4 days until now 30min candles
                            val request30min4days = CandleRequest(
                                contract = underlying,
                                size = CandleSize.M30,
                                from = now() - 4.toDuration(DurationUnit.DAYS),
                                to = now(),
                                rthOnly = true
                            )

                            // The 09:30 candle below is matched by exact start instant, so a
                            // candle starting at any other instant is not found.
                            val candles30min4days = marketData.getCandles(request30min4days)

                            // 4. Today 9:30 candle
                            val candle9_30_10_00 = candles30min4days.find { it.start == today(newYorkTimezone).atTime(9, 30).toInstant(newYorkTimezone) }
                            // 5. Candle before that — null wenn 9:30 fehlt
                            val lastCandleBefore = candle9_30_10_00?.let { candles30min4days.previousOf(it) }

                            when {
                                // The predecessor is taken by list position, so candles must be in
                                // time order; a missing 09:30 candle or one at the list's start
                                // both give NoHistoricalData.
                                candle9_30_10_00 == null || lastCandleBefore == null ->
                                    ChecklistStepStatus.Error(StrategyMessage.NoHistoricalData)

                                else -> {
                                    // 6. Close of previous candle and open of 9:30 candle
                                    val (priceClose, priceOpen)
                                            = lastCandleBefore.close?.toDouble() to candle9_30_10_00.open?.toDouble()

                                    // 7. Gap Message
                                    when {
                                        // Either price is null when the candle's close or open is
                                        // null.
                                        priceClose == null || priceOpen == null ->
                                            ChecklistStepStatus.Error(StrategyMessage.NoCandlePrices)

                                        else -> {
                                            // Both gaps are fractions of the previous close: close
                                            // 100 and open 98 give gapDown 0.02 and gapUp -0.02,
                                            // so at most one is positive.
                                            val gapDown = (priceClose - priceOpen) / priceClose
                                            val gapUp = (priceOpen - priceClose) / priceClose

                                            when {
                                                // With maxGapDown 0.01 the 0.02 gap above fails; the
                                                // comparison is strict, so a gap exactly at the
                                                // limit passes, and both failing branches give
                                                // MarketConditionMet(false).
                                                gapDown > strategy.maxGapDown ->
                                                    ChecklistStepStatus.Error(StrategyMessage.MarketConditionMet(false))

                                                gapUp > strategy.maxGapUp ->
                                                    ChecklistStepStatus.Error(StrategyMessage.MarketConditionMet(false))

                                                else ->
                                                    ChecklistStepStatus.Success(StrategyMessage.MarketConditionMet(true))
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Step 2 is stored even when it failed, before the gating decision below.
            strategy.setStep(strategy.stepGap, stepGapStatus)

            // Step 3 — Options-Kontrakt prüfen.
            // Nur wenn Step 1 und Step 2 nicht im Error sind.
            val hasBlockers = stepWeekdayTimeStatus is ChecklistStepStatus.Error ||
                    stepGapStatus is ChecklistStepStatus.Error

            // When either earlier step failed, this run does not touch the option step.
            if (!hasBlockers) {
                if (confirmedContract != null) {
                    strategy.setStep(
                        strategy.stepOption,
                        ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(confirmedContract.symbol)),
                    )
                } else {
                    // Without a confirmed contract the option step is left to
                    // determineAndPublishPreview, which receives the same market.
                    strategy.determineAndPublishPreview(market)
                }
            }

            // The summary is computed inside the update from the latest state, so it sees every
            // step set above.
            strategy.state.update {
                val failedKeys = it.failedStepKeys
                it.copy(
                    status = StrategyStatus.Idle,
                    message = when {
                        // canPlaceOrder wins over failed keys; with neither, the generic
                        // PreconditionsNotMet message is used.
                        it.canPlaceOrder         -> StrategyMessage.PrecheckSuccess
                        failedKeys.isNotEmpty()  -> StrategyMessage.PrecheckFailed(failedKeys)
                        else                     -> StrategyMessage.PreconditionsNotMet
                    },
                )
            }
        }
        finally {
            // Sicherheitsnetz: Wenn der Job abbricht, kann der Block oben den State nicht mehr zurücksetzen.
            // Der finally-Block räumt auf, sobald der Job endet.
            if (strategy.state.value.status == StrategyStatus.Running) {
                // After normal completion the status is already Idle here, so this acts only when
                // the body exited through an exception or cancellation.
                strategy.state.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }

    /**
     * indexOf finds the first equal element; for the first element it yields -1 and getOrNull
     * returns null.
     */
    private fun <T> List<T>.previousOf(item: T): T? = getOrNull(indexOf(item) - 1)
}
