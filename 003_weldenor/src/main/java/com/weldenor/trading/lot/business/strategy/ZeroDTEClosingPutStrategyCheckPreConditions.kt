package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlin.time.Duration.Companion.days

/**
 * Prüft 0DTE-Voraussetzungen.
 *
 * Prüfungen:
 *  - **Wochentag + Zeitfenster** als ein Checklistpunkt: Wochentag (New York) in `validDays`
 *    und aktuelle Uhrzeit (New York) in `validTimeNY`.
 *  - **ROC10**: aktueller Spot gegen den Schluss vor 10 Tagen (Broker-History); erfüllt,
 *    wenn der Wert mindestens `rocThreshold` erreicht.
 *
 * Sind beide Schritte fehlerfrei, wird die Vorschau ermittelt und veröffentlicht.
 */
internal suspend fun ZeroDTEClosingPutStrategy.checkPreConditions(market: Market) {
    coroutineScope {
    // Steps are reset first so results from a previous run never mix with this one.
    state.update {
        it.resetSteps().copy(
            status = StrategyStatus.Running,
            message = StrategyMessage.StartingPrecheck,
        )
    }
    try {
    // 1) Wochentag + Zeitfenster in einem Checklistpunkt.
    val weekdayTimeStatus =
        if (today(newYorkTimezone).dayOfWeek !in validDays) ChecklistStepStatus.Error(StrategyMessage.InvalidWeekday)
        else if (now(newYorkTimezone).time !in validTimeNY) ChecklistStepStatus.Error(
            StrategyMessage.OutsideTimeWindow(
                newYorkTimezone.toString(),
                "${validTimeNY.start}-${validTimeNY.endInclusive}",
                PreConfiguration.state.value.timezone.toString(),
                "${validTimeLocal.start}-${validTimeLocal.endInclusive}"
            )
        )
        else ChecklistStepStatus.Success(StrategyMessage.WeekdayTimeWindowOk)
    setStep(stepWeekdayTime, weekdayTimeStatus)

    // 2) ROC10 gegen den aktuellen Spotpreis des Underlyings.
    val underlying = this@checkPreConditions.underlying

    suspend fun determinePrices(): ChecklistStepStatus {
        // Missing market data becomes a failed checklist step rather than aborting the whole
        // precheck, so the state still reaches Idle with a message.
        val underlyingPrice = try {
            market.prices.getPrice(underlying)
        } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "0DTE Closing Put: keine Live-Marktdaten für ${underlying.symbol}" }
            return ChecklistStepStatus.Error(e.toStrategyMessage(underlying.symbol))
        }
        val currentPrice = underlyingPrice?.price?.toDouble()
            ?: return ChecklistStepStatus.Error(StrategyMessage.NoSpotPrice(underlying.symbol))

        // ROC10: (aktueller Spot − Schluss vor 10 Tagen) / Schluss.
        // Es zählen nur Tagesbars vor dem heutigen Tag (New York), neueste zuerst;
        // Index 9 ist damit der Schluss vor 10 Tagen.
        val clientZone = newYorkTimezone
        // Midnight in New York as an instant; bars starting at or after it belong to today and are
        // dropped, so a partial current-day bar never counts as a past close.
        val todayStart = today(clientZone).atTime(0, 0, 0, 0).toInstant(clientZone)
        val previousDailyCandles = market.prices.getCandles(
            CandleRequest(underlying, CandleSize.D1, now().minus(20.days), now(), true)
        )
            .filter { it.start < todayStart }
            .sortedByDescending { it.start }

        // Twenty calendar days usually yield about fourteen trading days; with fewer than ten
        // prior bars index 9 would not exist, so the step fails instead of throwing.
        if (previousDailyCandles.size < 10) {
            return ChecklistStepStatus.Error(StrategyMessage.NoHistoricalData)
        }

        val close10DaysAgo = previousDailyCandles[9].close?.toDouble()
            ?: return ChecklistStepStatus.Error(StrategyMessage.NoCandlePrices)

        // Percent change, e.g. spot 5100 against a close of 5000 gives (5100 − 5000) / 5000 × 100
        // = 2.0, compared with rocThreshold in the same percent units.
        val roc10 = (currentPrice - close10DaysAgo) / close10DaysAgo * 100.0
        return if (roc10 >= rocThreshold) {
            ChecklistStepStatus.Success(
                StrategyMessage.RocCheck("ROC10", "%.2f".format(roc10), "%.2f".format(rocThreshold), true)
            )
        }
        else {
            ChecklistStepStatus.Error(
                StrategyMessage.RocCheck("ROC10", "%.2f".format(roc10), "%.2f".format(rocThreshold), false)
            )
        }
    }

    val getPricesEvaluation = determinePrices()
    setStep(stepRoc10, getPricesEvaluation)

    // Nur wenn beide Schritte fehlerfrei sind: Vorschau ermitteln und veröffentlichen.
    if (weekdayTimeStatus !is ChecklistStepStatus.Error && getPricesEvaluation !is ChecklistStepStatus.Error)
        // The preview runs only when neither step is an Error, so no preview is published for a
        // wrong day, time or trend.
        determineAndPublishPreview(market)

    state.update {
        it.copy(
            status = StrategyStatus.Idle,
            message = when {
                // canPlaceOrder takes precedence; failed step keys are only reported when placing
                // is not possible.
                it.canPlaceOrder -> StrategyMessage.PrecheckSuccess
                it.failedStepKeys.isNotEmpty() -> StrategyMessage.PrecheckFailed(it.failedStepKeys)
                else -> StrategyMessage.PreconditionsNotMet
            },
        )
    }
    } finally {
        // Status auch bei Fehler oder Abbruch nicht auf Running stehen lassen.
        if (state.value.status == StrategyStatus.Running) state.update { it.copy(status = StrategyStatus.Idle) }
    }
    }
}
