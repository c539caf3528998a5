package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.Locale

import kotlin.math.sqrt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toLocalDateTime


/**
 * Volumenfilter des Iron-Condor-Trades.
 *
 * Die Session-Volumenanomalie (`vol_z`): Das ES-Volumen der Eröffnungs-Halbstunde
 * (09:30–10:00, New York) des Handelstages gegen den Schnitt der Vortage. Handel erlaubt,
 * wenn `z > -0,8`; beim Wert genau `-0,8` ist es **kein** Trade.
 *
 * Berechnung: `vol_z = (Volumen[Handelstag] − Ø Volumen[letzte 20 Vortage])
 * / Std der letzten 20 Vortage`. Die Baseline enthält den Handelstag selbst
 * **nicht** (der Mittelwert nimmt nur Vortage).
 *
 * Der Wert ist erst messbar, **wenn 10:00 ET erreicht ist** (der 09:30-Block muss
 * geschlossen sein); unter 10 verwertbaren Vortagen stoppt der Filter mit
 * [SpxIronCondorMessage.VolumeDataUnavailable].
 *
 * Der Signaldienst wird **nur geloggt** — auch bei Widerspruch, mit Warnmeldung.
 */
internal object SpxIronCondorVolumeFilter {

    /** Beginn des zu messenden Blocks: 09:30 ET. */
    val WINDOW_START_NY: LocalTime = LocalTime(9, 30)

    /** Schluss des zu messenden Blocks: 10:00 ET. */
    val WINDOW_END_NY: LocalTime = LocalTime(10, 30 - 30)

    /** Baseline = Mittelwert/Std der letzten 20 Vortage. */
    internal const val BASELINE_DAYS: Int = 20

    /** Unter 10 verwertbaren Vortagen stoppt der Aufbau. */
    internal const val MIN_BASELINE_DAYS: Int = 10

    /** Handel erlaubt, wenn `z > -0,8`. */
    internal const val THRESHOLD: Double = -0.8

    /** Rückblick für die Kerzen-Abfrage in Kalendertagen. */
    private val LOOKBACK: Duration = 40.days

    /** Ergebnis der Prüfung — die Rechengrößen bleiben für die Checklistenmeldung erhalten. */
    internal data class VolumeZ(
        /** Der Handelstag. */
        val date: LocalDate,
        /** Das Volumen der 09:30–10:00-Kerze des Handelstages. */
        val volume: Double,
        /** Mittelwert des Volumens der letzten bis zu 20 Vortage. */
        val mean: Double,
        /** Standardabweichung der letzten bis zu 20 Vortage. */
        val std: Double,
        /** Anzahl der tatsächlich in die Baseline eingegangenen Vortage (10..20). */
        val baselineDays: Int,
    ) {
        /** Das berechnete `vol_z`. */
        val z: Double get() = (volume - mean) / std
    }

    /**
     * Berechnet `vol_z` für [today] aus den 30-Minuten-Kerzen des ES-Front-Kontrakts;
     * `Err` mit [SpxIronCondorMessage.VolumeWindowNotClosed], solange der 09:30-Block noch
     * nicht geschlossen ist, sonst mit [SpxIronCondorMessage.VolumeDataUnavailable] oder
     * der Meldung zur fehlenden Marktdatenberechtigung.
     */
    suspend fun compute(
        market: Market,
        today: LocalDate = today(newYorkTimezone),
    ): Outcome<VolumeZ, StrategyMessage> {
        val nowNy = now(newYorkTimezone)
        // The check only applies when today is the current New York date. Computing for a past
        // date proceeds immediately, because its 09:30 candle has long been closed.
        if (nowNy.date == today && nowNy.time < WINDOW_END_NY) {
            return Err(SpxIronCondorMessage.VolumeWindowNotClosed(WINDOW_END_NY.toString()))
        }
        val catalog = market.catalog ?: return Err(SpxIronCondorMessage.VolumeDataUnavailable("kein Katalog"))
        val front = try {
            catalog.getContinuousFuture(FutureFamily.ES)
        } catch (e: Exception) {
            logger.warn(e) { "SPX Iron Condor: ES-Front-Kontrakt nicht bestimmbar" }
            return Err(SpxIronCondorMessage.VolumeDataUnavailable(e.message ?: "ES-Front-Kontrakt nicht bestimmbar"))
        }
        val candles = try {
            market.prices.getCandles(
                CandleRequest(
                    contract = front,
                    size = CandleSize.M30,
                    from = now() - LOOKBACK,
                    to = now(),
                    rthOnly = false,
                ),
            )
        } catch (e: MarketDataNotAvailableException) {
            // A missing market-data entitlement is passed on as its own message and not merged
            // into VolumeDataUnavailable, so the checklist can tell the two causes apart.
            return Err(e.toStrategyMessage(front.symbol))
        } catch (e: Exception) {
            logger.warn(e) { "SPX Iron Condor: ES-Kerzen nicht abrufbar" }
            return Err(SpxIronCondorMessage.VolumeDataUnavailable(e.message ?: "ES-Kerzen nicht abrufbar"))
        }
        val volumesByDay = candles
            .filter {
                val start = it.start.toLocalDateTime(newYorkTimezone)
                // Only the 30-minute candle starting exactly at 09:30 New York time counts, so rth
                // = false must not shift the candle grid. Candles without a volume are dropped
                // rather than counted as zero, which would distort the baseline.
                start.time == WINDOW_START_NY && it.volume != null
            }
            .associate { it.start.toLocalDateTime(newYorkTimezone).date to it.volume!!.toDouble() }
        logger.info { "SPX Iron Condor: ES ${front.symbol} — ${volumesByDay.size} Tage mit 09:30-Kerze aus ${candles.size} Kerzen" }
        return zScore(volumesByDay, today)
    }

    /**
     * Reine Berechnung aus festgehaltenen Daten — `vol_z` über das 09:30-Block-Volumen
     * je Handelstag. Vom Kerzen-Pfad ([compute]) gerufen.
     */
    fun zScore(volumesByDay: Map<LocalDate, Double>, today: LocalDate): Outcome<VolumeZ, StrategyMessage> {
        val volume = volumesByDay[today]
            ?: return Err(SpxIronCondorMessage.VolumeDataUnavailable("keine 09:30-Kerze für $today"))
        // Only days strictly before today enter the baseline, so today's volume never shifts its
        // own mean. Sorting by date and then takeLast keeps the 20 most recent prior days,
        // whatever order the map had.
        val baseline = volumesByDay
            .filterKeys { it < today }
            .toSortedMap()
            .values
            .toList()
            .takeLast(BASELINE_DAYS)
        // The 40 calendar-day lookback normally yields about 28 trading days. Holidays or data
        // gaps can drop the count below 10, and then no z is computed.
        if (baseline.size < MIN_BASELINE_DAYS) {
            return Err(SpxIronCondorMessage.VolumeDataUnavailable("nur ${baseline.size} Vortage, mindestens $MIN_BASELINE_DAYS nötig"))
        }
        val mean = baseline.average()
        // Sample standard deviation with divisor n - 1. The size check above guarantees at least
        // 10 values, so the divisor is at least 9. Example: baseline 100, 120, 140 gives mean 120,
        // squared deviations 400 + 0 + 400 = 800, 800 / 2 = 400, std 20.
        val std = sqrt(baseline.sumOf { (it - mean) * (it - mean) } / (baseline.size - 1))
        // Identical volumes on every prior day give std 0, and z would become infinite or NaN. The
        // NaN check also catches non-finite input volumes.
        if (std <= 0.0 || std.isNaN()) {
            return Err(SpxIronCondorMessage.VolumeDataUnavailable("Streuung der Vortage ist 0"))
        }
        return Ok(VolumeZ(today, volume, mean, std, baseline.size))
    }

    /**
     * Statusabbildung: Erfolg erlaubt den Handel, Fehler sperrt ihn oder meldet, dass der
     * Filter nicht prüfbar ist. Der Signaldienst wird nur geloggt und geht nicht in den Status ein.
     */
    fun status(result: Outcome<VolumeZ, StrategyMessage>, serviceVolZ: Double?): ChecklistStepStatus = when (result) {
        is Outcome.Err -> {
            logger.info { "SPX Iron Condor: Volumenfilter nicht prüfbar — ${result.error}" }
            ChecklistStepStatus.Error(result.error)
        }
        is Outcome.Ok -> {
            val z = result.value.z
            // Strict comparison: a z of exactly -0.8 yields no trade. Example: volume 80, mean
            // 120, std 20 gives z = -2.0, so trading is blocked.
            val ok = z > THRESHOLD
            // A disagreement only exists when the service supplied a value. The service result is
            // logged and reported in the message, but it never changes ok or the returned status.
            val disagrees = serviceVolZ != null && (serviceVolZ > THRESHOLD) != ok
            if (disagrees) {
                logger.warn {
                    "SPX Iron Condor: Volumenfilter — lokal z=${"%.2f".format(z)} (${if (ok) "ok" else "kein Trade"}), " +
                        "Signaldienst vol_z=$serviceVolZ widerspricht"
                }
            }
            logger.info {
                "SPX Iron Condor: Volumenfilter z=${"%.2f".format(z)} (${result.value.baselineDays} Vortage, " +
                    "Volumen ${result.value.volume.toLong()}, Ø ${result.value.mean.toLong()}) → ${if (ok) "ok" else "kein Trade"}"
            }
            val message = SpxIronCondorMessage.VolumeFilter(
                value = "%.2f".format(Locale.ROOT, z),
                threshold = "%.1f".format(Locale.ROOT, THRESHOLD),
                ok,
                result.value.baselineDays,
                serviceVolZ?.let { "%.2f".format(Locale.ROOT, it) },
                disagrees,
                "%d".format(result.value.volume.toLong()),
                "%d".format(result.value.mean.toLong()),
                "%d".format(result.value.std.toLong()),
            )
            // Any z at or below the threshold turns the step into Error, just like an unmeasurable
            // filter. Both block the trade, and only the message distinguishes them.
            if (ok) ChecklistStepStatus.Success(message) else ChecklistStepStatus.Error(message)
        }
    }
}
