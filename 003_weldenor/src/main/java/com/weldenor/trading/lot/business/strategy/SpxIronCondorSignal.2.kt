/*
 * Decides whether the SPX 0DTE iron condor may trade today, as a chain of four stages. `spots`
 * reads the 10:00 and 10:30 New York SPX prices, `fetch` sends them to the gamma signal service,
 * `snapshot` turns the reply into a `SignalSnapshot`, and `steps` turns its two ranks into
 * checklist statuses. Each stage returns an `Outcome`, so a failure ends the chain as an `Err`
 * message instead of throwing. The object keeps no mutable state, and all clock times are New York
 * local.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import com.weldenor.trading.lot.spxironcondor.GammaSignalClient
import com.weldenor.trading.lot.spxironcondor.GammaSignalRequestException
import com.weldenor.trading.lot.spxironcondor.common.GammaSignalResponse
import java.util.Locale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/**
 * Zentraler Zugriff für den SPX-0DTE-Iron-Condor: holt die beiden Spots (Schlusskurse
 * 10:00/10:30 New York) und die Bewertung des Gamma-Signaldienstes.
 */
object SpxIronCondorSignal {

    /** Schwelle für netRank: handeln bei netRank > 0,7. */
    const val NET_RANK_THRESHOLD = 0.7
    /** Schwelle für hhiRank: handeln bei hhiRank > 0,3. */
    const val HHI_RANK_THRESHOLD = 0.3

    /**
     * The 30-minute candle that starts at 9:30 closes at 10:00, so its close is the 10:00 spot.
     */
    val SPOT_1000_CANDLE_START_NY = LocalTime(9, 30)
    /**
     * 10:00 is both the earliest time spots can be read and the start of the candle whose close is
     * the 10:30 spot.
     */
    val SPOT_1000_NY = LocalTime(10, 0)
    val SPOT_1030_NY = LocalTime(10, 30)

    /** Basis-URL des Gamma-Signaldienstes; per `SPX_SIGNAL_SERVICE_URL` überschreibbar. */
    fun serviceBaseUrl(): String =
        System.getenv("SPX_SIGNAL_SERVICE_URL")?.takeIf(String::isNotBlank)
            ?: "https://signal.signal-host.example/0dtespxironcondor"

    /**
     * Schlusskurs-Paar um 10:00 / 10:30 New York am angegebenen Handelstag; solange die
     * 10:00-Candle nicht abgeschlossen ist, gilt für 10:30 der aktuelle Kurs.
     */
    suspend fun spots(
        market: Market,
        today: LocalDate,
        nowNy: LocalTime = now(newYorkTimezone).time,
    ): Outcome<Pair<Double, Double>, StrategyMessage> {
        // Before 10:00 the opening candle has not closed, so no spot pair is returned yet.
        if (nowNy < SPOT_1000_NY) {
            return Err(SpxIronCondorMessage.SpotWindowNotClosed(SPOT_1000_NY.toString()))
        }
        // Turns a New York wall-clock time on `today` into an instant, so it can be matched
        // exactly against candle start instants.
        fun openAt(time: LocalTime) = today.atTime(time).toInstant(newYorkTimezone)

        val sessionOpen = openAt(SPOT_1000_CANDLE_START_NY)
        // Loads every SPX 30-minute candle from 9:30 New York up to now; unavailable market data
        // becomes a strategy message tagged with the SPX symbol.
        val candles = try {
            market.prices.getCandles(
                CandleRequest(
                    contract = Index.SPX,
                    size = CandleSize.M30,
                    from = sessionOpen,
                    to = now(),
                ),
            )
        } catch (e: MarketDataNotAvailableException) {
            return Err(e.toStrategyMessage(Index.SPX.symbol))
        }

        // Matches on the exact start instant; with no 9:30 candle (for example on a data gap), the
        // result is `NoHistoricalData`.
        val openingCandle = candles.firstOrNull { it.start == sessionOpen }
        val spot1000 = openingCandle?.close?.toDouble() ?: return Err(StrategyMessage.NoHistoricalData)

        val candle1000 = candles.firstOrNull { it.start == openAt(SPOT_1000_NY) }
        // At 10:45, with the 10:00 candle marked complete, its close is used; at 10:15, or while
        // that candle is still open, the live price stands in.
        val spot1030 = if (nowNy >= SPOT_1030_NY && candle1000 != null && candle1000.complete) {
            candle1000.close?.toDouble()
        } else {
            // A missing live quote leaves `spot1030` null, which later yields `NoSpotPrice`.
            market.prices.getPrice(Index.SPX)?.price?.toDouble()
        }

        return if (spot1030 != null) Ok(spot1000 to spot1030)
        else Err(StrategyMessage.NoSpotPrice(Index.SPX.symbol))
    }

    /** Holt die Tages-Bewertung des Signaldienstes mit beiden Spots. */
    suspend fun fetch(
        licenseKey: String,
        date: LocalDate,
        spot1000: Double,
        spot1030: Double,
    ): Outcome<GammaSignalResponse, SpxIronCondorMessage> {
        val response = try {
            // A new client is built for each call, and `use` closes it even when `getSignal`
            // throws.
            GammaSignalClient(licenseKey, serviceBaseUrl()).use { client ->
                client.getSignal(date, spot1000, spot1030)
            }
        } catch (e: GammaSignalRequestException) {
            // This catch precedes the general one, so HTTP failures keep their status code in the
            // message.
            logger.warn { "SPX Iron Condor: Signaldienst antwortet mit HTTP ${e.status} (${e.message})" }
            return Err(SpxIronCondorMessage.SignalUnavailable("HTTP ${e.status}"))
        } catch (e: Exception) {
            logger.warn(e) { "SPX Iron Condor: Signaldienst nicht erreichbar" }
            // Any other failure reports its message, or the exception's simple class name when it
            // has none.
            return Err(SpxIronCondorMessage.SignalUnavailable(e.message ?: e::class.simpleName))
        }
        return Ok(response)
    }

    /** Übersetzt die Dienstantwort in den Bewertungs-Schnappschuss der Checkliste. */
    fun snapshot(response: GammaSignalResponse): Outcome<SignalSnapshot, SpxIronCondorMessage> {
        // A reply without an evaluation fails with the service's reason, or with a default text if
        // no reason is given.
        val e = response.evaluation
            ?: return Err(SpxIronCondorMessage.SignalNoCurve(response.reason ?: "keine Bewertung"))
        // `baselineDays` counts only baseline entries that have a non-null `netBn`.
        return Ok(
            SignalSnapshot(
                date = response.date,
                spot1000 = e.spot1000,
                spot1030 = e.spot1030,
                netBn = e.netBn,
                hhi = e.hhi,
                netRank = e.netRank,
                hhiRank = e.hhiRank,
                trade = e.trade,
                reason = e.reason,
                oiPublishedAt = response.oiPublishedAt,
                baselineDays = response.baseline.count { it.netBn != null },
            ),
        )
    }

    /**
     * Die beiden Filter-Schritte: handeln bei netRank > 0,7 und hhiRank > 0,3.
     */
    fun steps(s: SignalSnapshot): Pair<ChecklistStepStatus, ChecklistStepStatus> {
        // The first step shows `netBn` to two decimals, the 10:00 spot and the baseline day count;
        // the second shows `hhi` to four decimals (null when absent) and the 10:30 spot.
        return rankStep(
            "net_rank", s.netRank, NET_RANK_THRESHOLD,
            String.format(Locale.ROOT, "%.2f", s.netBn),
            String.format(Locale.ROOT, "%.1f", s.spot1000),
            s.baselineDays,
        ) to rankStep(
            "hhi_rank", s.hhiRank, HHI_RANK_THRESHOLD,
            s.hhi?.let { String.format(Locale.ROOT, "%.4f", it) },
            String.format(Locale.ROOT, "%.1f", s.spot1030),
        )
    }

    /**
     * Builds one `SignalFilter` message and wraps it as a success or an error, depending on the
     * rank and threshold.
     */
    private fun rankStep(
        label: String,
        value: Double?,
        threshold: Double,
        rawValue: String?,
        spot: String,
        baselineDays: Int? = null,
    ): ChecklistStepStatus {
        val limit = String.format(Locale.ROOT, "%.2f", threshold)
        // A missing rank never passes; it becomes an error flagged `missing` with no formatted
        // value.
        if (value == null) {
            return ChecklistStepStatus.Error(
                SpxIronCondorMessage.SignalFilter(
                    label = label,
                    value = null,
                    threshold = limit,
                    ok = false,
                    missing = true,
                    rawValue = rawValue,
                    spot = spot,
                    baselineDays = baselineDays,
                ),
            )
        }
        // The comparison is strict: a `netRank` of 0.70 fails against 0.7, 0.71 passes, and an
        // `hhiRank` of 0.35 passes against 0.3.
        val passed = value > threshold
        val message = SpxIronCondorMessage.SignalFilter(
            label = label,
            value = String.format(Locale.ROOT, "%.2f", value),
            threshold = limit,
            ok = passed,
            rawValue = rawValue,
            spot = spot,
            baselineDays = baselineDays,
        )
        // The same message goes into either status; its `ok` flag always matches the chosen
        // branch.
        return if (passed) ChecklistStepStatus.Success(message) else ChecklistStepStatus.Error(message)
    }
}
