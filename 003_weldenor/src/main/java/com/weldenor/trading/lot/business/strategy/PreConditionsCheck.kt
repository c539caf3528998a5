/*
 * Runs the strategy's pre-trade checklist and records each result as a step in the shared state
 * flow. It checks the weekday and time window, the opening gap against the previous daily close,
 * and the three-session rate of change. Only if none of these fail does it confirm the given
 * contracts or search for an option preview. It then sets the status to Idle with a summary
 * message. The finally block keeps the status from staying Running when an exception escapes.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlin.time.Duration.Companion.days

internal suspend fun CoroutineScope.runPreConditionChecks(
    strategy: ZeroDTEOpeningPutIWMStrategy,
    market: Market,
    confirmedContracts: List<Option>?,
    optionSearchRetries: Int,
) {
    // The state is cast so this function can write to it; this throws ClassCastException if the
    // flow is not mutable.
    val s = strategy.state as MutableStateFlow<ChecklistStrategyState>
    s.update {
        // The step reset, Running status and starting message are applied in one update, so
        // observers never see a half-reset state.
        it.resetSteps().copy(status = StrategyStatus.Running, message = StrategyMessage.StartingPrecheck)
    }
    try {
        // The weekday is checked first, so on an invalid weekday the time window is not evaluated
        // or reported.
        val weekdayTimeStatus = if (today(newYorkTimezone).dayOfWeek !in strategy.validDays) {
            ChecklistStepStatus.Error(StrategyMessage.InvalidWeekday)
        } else if (now(newYorkTimezone).time !in strategy.validTimeNY) {
            ChecklistStepStatus.Error(StrategyMessage.OutsideTimeWindow(
                timezone = newYorkTimezone.toString(),
                window = "${strategy.validTimeNY.start}-${strategy.validTimeNY.endInclusive}",
                localTimezone = PreConfiguration.state.value.timezone.toString(),
                localTime = "${strategy.validTimeLocal.start}-${strategy.validTimeLocal.endInclusive}",
            ))
        } else {
            ChecklistStepStatus.Success(StrategyMessage.WeekdayTimeWindowOk)
        }
        strategy.setStep(strategy.stepWeekdayTime, weekdayTimeStatus)

        // Midnight today in New York is used to drop today's partial daily candle, so index 0
        // below is the last completed session.
        val todayStartNY = today(newYorkTimezone).atTime(0, 0).toInstant(newYorkTimezone)
        // Twenty calendar days of daily candles, newest first, normally leave at least four
        // completed sessions for the ROC3 lookup at index 3.
        val dailyCandles = market.prices.getCandles(
            CandleRequest(contract = strategy.underlying, size = CandleSize.D1,
                from = now().minus(20.days), to = now())
        ).filter { it.start < todayStartNY }.sortedByDescending { it.start }

        // Before the session opens there is no opening candle for today, so the gap cannot be
        // measured.
        val gapStatus = if (now(newYorkTimezone).time < ZeroDTEOpeningPutIWMStrategy.sessionOpenNY) {
            ChecklistStepStatus.Error(StrategyMessage.SessionNotOpened)
        } else {
            val prevCloseD = dailyCandles.firstOrNull()?.close?.toDouble()
            if (prevCloseD == null) {
                ChecklistStepStatus.Error(StrategyMessage.NoHistoricalData)
            } else {
                val sessionOpenTodayNY = today(newYorkTimezone)
                    .atTime(ZeroDTEOpeningPutIWMStrategy.sessionOpenNY).toInstant(newYorkTimezone)
                // Today's open is taken from the 30-minute candle that starts exactly at the
                // session open; any other start time yields NoHistoricalData.
                val currentOpenD = market.prices.getCandles(
                    CandleRequest(contract = strategy.underlying, size = CandleSize.M30,
                        from = sessionOpenTodayNY, to = now())
                ).firstOrNull { it.start == sessionOpenTodayNY }?.open?.toDouble()

                if (currentOpenD != null) {
                    // The gap is relative to today's open, for example open 102 and previous close
                    // 100 give 1.96%. Only an upper bound is applied, so any downward gap passes,
                    // and a gap equal to the maximum also passes.
                    val gapPct = (currentOpenD - prevCloseD) / currentOpenD * 100
                    val gapCheck = StrategyMessage.GapCheck(
                        "%.2f".format(gapPct), "%.2f".format(strategy.maxGapUpPct), gapPct <= strategy.maxGapUpPct,
                    )
                    if (gapCheck.ok) ChecklistStepStatus.Success(gapCheck) else ChecklistStepStatus.Error(gapCheck)
                } else {
                    ChecklistStepStatus.Error(StrategyMessage.NoHistoricalData)
                }
            }
        }
        strategy.setStep(strategy.stepGap, gapStatus)

        val prevCloseD = dailyCandles.getOrNull(0)?.close?.toDouble()
        val roc3CloseD = dailyCandles.getOrNull(3)?.close?.toDouble()
        val roc3Status = if (prevCloseD != null && roc3CloseD != null) {
            // With closes of 105 and 100 three sessions earlier, roc3 is 5.00; the comparison is
            // strict, so a value equal to the threshold fails.
            val roc3 = (prevCloseD / roc3CloseD - 1) * 100
            val rocCheck = StrategyMessage.RocCheck(
                label = "ROC3", valuePercent = "%.2f".format(roc3),
                thresholdPercent = "%.2f".format(strategy.maxRoc3Pct),
                ok = roc3 < strategy.maxRoc3Pct,
            )
            if (rocCheck.ok) ChecklistStepStatus.Success(rocCheck) else ChecklistStepStatus.Error(rocCheck)
        } else {
            ChecklistStepStatus.Error(StrategyMessage.NoHistoricalData)
        }
        strategy.setStep(strategy.stepRoc3, roc3Status)

        // On any blocking failure the option step is left as it was after the reset.
        val blockingFailure = weekdayTimeStatus is ChecklistStepStatus.Error ||
            gapStatus is ChecklistStepStatus.Error || roc3Status is ChecklistStepStatus.Error
        if (!blockingFailure) {
            if (confirmedContracts != null) {
                // Already confirmed contracts skip the search; their symbols are shown joined by "
                // / ".
                strategy.setStep(strategy.stepOption, ChecklistStepStatus.Success(
                    StrategyMessage.ContractConfirmed(confirmedContracts.joinToString(" / ") { it.symbol })
                ))
            } else {
                strategy.determineAndPublishPreview(market, optionSearchRetries)
            }
        }

        s.update {
            // Both values are read after every step is set, and canPlaceOrder takes precedence
            // over the list of failed steps.
            val canPlace = it.canPlaceOrder
            val failedKeys = it.failedStepKeys
            it.copy(
                status = StrategyStatus.Idle,
                message = when {
                    canPlace -> StrategyMessage.PrecheckSuccess
                    failedKeys.isNotEmpty() -> StrategyMessage.PrecheckFailed(failedKeys)
                    else -> StrategyMessage.PreconditionsNotMet
                },
            )
        }
    } finally {
        // After a normal run the status is already Idle, so this only acts when an exception left
        // it Running, and it keeps the last message.
        if (s.value.status == StrategyStatus.Running) {
            s.update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
