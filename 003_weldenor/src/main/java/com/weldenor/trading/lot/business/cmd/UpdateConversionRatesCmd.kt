package com.weldenor.trading.lot.business.cmd

import com.weldenor.common.entity.findOneOrNull
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflictSuspendable
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.ConversionRateDB
import com.weldenor.trading.lot.business.entity.query.QConversionRateDB
import com.weldenor.trading.lot.business.entity.query.QExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbTwsExecutionDB
import com.weldenor.trading.lot.business.event.ConversionRateCreatedEvent
import com.weldenor.trading.lot.business.event.ConversionRateUpdatedEvent
import com.weldenor.trading.lot.business.extern.frankfurterapi.FrankfurterApiClient
import com.weldenor.trading.lot.business.extern.frankfurterapi.FrankfurterRate
import com.weldenor.trading.lot.common.event.EventCollector
import com.weldenor.trading.lot.common.event.collectEventsSuspendable

import io.ebean.DB

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

import mu.KotlinLogging

/**
 * Aktualisiert die gespeicherten FX-Wechselkurse für einen gegebenen Basiswert ([base]) über den
 * [FrankfurterApiClient]:
 *
 *  1. **Kopf-Nachlauf** – fehlen Kurse zwischen dem ältesten Execution-Datum und dem ältesten
 *     gespeicherten Kurs, werden nur diese nachgeholt ({oldest} `..` {minStored} − 1 Tag).
 *  2. **Schwanz-Nachlauf** – fehlen Kurse für Tage *nach* dem bislang jüngsten gespeicherten Kurs
 *     bis heute, werden nur diese nachgeholt ({maxStored} + 1 Tag `..` heute).
 *  3. **Aktualisierung heute** – immer wird der aktuelle Tageskurs abgerufen und per Upsert
 *     gespeichert (ersetzt den Wert, falls er sich zwischenzeitlich geändert hat).
 *
 * Basiswechsel: sind für [base] noch keine Kurse gespeichert, werden **alle** bisherigen Einträge
 * gelöscht und durch die Zeitreihe vom ältesten Execution-Datum bis heute ersetzt.
 */
class UpdateConversionRatesCmd(private val base: String) {

    /**
     * Everything runs inside the conflict retry, so a retried attempt repeats the API calls and
     * the queries from the start.
     */
    suspend fun execute(): Int = retryOnConflictSuspendable {
        collectEventsSuspendable {
            var changed = 0
            val tz = PreConfiguration.state.value.timezone
            // Heutiges Datum in der konfigurierten Zeitzone.
            val today = today(tz)
            // Ältestes Execution-Datum (zeitzonenabhängig) als frühestes Nachlauf-Datum.
            val oldest = findOldestExecutionDate(tz)

            // Ältestes und jüngstes gespeichertes Kursdatum für diesen Basiswert.
            val minStored = QConversionRateDB()
                .from.eq(base)
                .orderBy().date.asc()
                .setMaxRows(1)
                .findOne()?.date
            val maxStored = QConversionRateDB()
                .from.eq(base)
                .orderBy().date.desc()
                .setMaxRows(1)
                .findOne()?.date
            // The two queries share one filter, so both are null or both are set; checking both
            // lets the compiler treat minStored and maxStored as non-null in the else branch.
            val baseChanged = minStored == null || maxStored == null

            if (baseChanged) {
                // Noch keine Kurse für diesen Basiswert: komplette Zeitreihe laden und alle
                // Einträge ersetzen.
                val series: List<FrankfurterRate> = if (oldest != null) {
                    logger.info { "Frankfurter-FX: Basiswechsel — lade Zeitreihe $oldest .. $today (Basis $base)." }
                    // For example, oldest 2024-01-10 and today 2024-01-15 request six days
                    // inclusive; the API may return fewer, for example none for weekends.
                    FrankfurterApiClient.fetchRateSeries(base, oldest, today)
                } else {
                    // Keine Executions vorhanden: ohne Startdatum keine Zeitreihe.
                    logger.info { "Frankfurter-FX: keine Executions vorhanden, überspringe historischen Nachlauf." }
                    // With no executions there is no start date, so the delete below still runs
                    // and empties the table, saving nothing.
                    emptyList()
                }
                val rows = series.map { r ->
                    // from/to aus dem DTO übernehmen.
                    ConversionRateDB().apply { from = r.base; to = r.quote; date = r.date; rate = r.rate }
                }
                // Alles ersetzen: sämtliche bisherigen Einträge löschen und die neue Zeitreihe speichern.
                DB.beginTransaction().use {
                    // This deletes every row in the table, not only those of the current base, so
                    // any rates kept for other bases are lost when the base changes.
                    QConversionRateDB().delete()
                    DB.saveAll(rows)
                    it.commit()
                }
                // This counts every row written after the full replace, even if the same rates
                // were stored before the delete.
                changed += rows.size
                // Nur ein Created-Event für den zuletzt geschriebenen Eintrag.
                rows.lastOrNull()?.let {
                    // Only one Created event is sent for the whole bulk insert, for the last row,
                    // even when the series holds many days.
                    event(ConversionRateCreatedEvent(it))
                }
            } else {
                // Kopf-Nachlauf: Tage vor lokalem Minimum.
                if (oldest != null && oldest < minStored) {
                    val head = FrankfurterApiClient.fetchRateSeries(
                        base, oldest, minStored.minus(1, DateTimeUnit.DAY)
                    )
                    // The log shows minStored as the upper bound, but the fetch stops one day
                    // earlier, so the range never overlaps the stored minimum.
                    logger.info { "Frankfurter-FX: Kopf-Nachlauf $oldest .. $minStored (Basis $base, ${head.size} Sätze)." }
                    changed += persist(head)
                }

                // Schwanz-Nachlauf: Tage nach lokalem Maximum.
                if (maxStored < today) {
                    // The range starts the day after maxStored, so the stored maximum is never
                    // fetched again here; today is covered again by the unconditional update
                    // below.
                    val tail = FrankfurterApiClient.fetchRateSeries(base, maxStored.plus(1, DateTimeUnit.DAY), today)
                    logger.info { "Frankfurter-FX: Schwanz-Nachlauf $maxStored .. $today (Basis $base, ${tail.size} Sätze)." }
                    changed += persist(tail)
                }
            }

            // Aktualisiere immer den aktuellen Tag.
            changed += persist(FrankfurterApiClient.fetchRates(base))
            logger.info { "Frankfurter-FX: Basis $base – $changed Einträge geändert." }
            changed
        }
    }

    /**
     * Hilfsfunktion zum Persistieren von Records mit Events
     */
    private fun EventCollector.persist(rates: List<FrankfurterRate>): Int {
        // Counts only inserts and rate changes; rows whose rate is unchanged add nothing.
        var changed = 0
        for (r in rates) {
            // Vorhandenen Kurs für Basis, Quote und Tag suchen.
            val existing = QConversionRateDB()
                .from.eq(r.base)
                .to.eq(r.quote)
                .date.eq(r.date).findOneOrNull()
            // Lookup is by base, quote and day, so each triple is written at most once per call,
            // unless the same triple appears twice in the input.
            if (existing == null) {
                val new = ConversionRateDB()
                new.from = r.base; new.to = r.quote; new.date = r.date; new.rate = r.rate
                DB.save(new)
                event(ConversionRateCreatedEvent(new))
                changed++
            } else if (existing.rate != r.rate) {
                // Gleicher Tag, anderer Kurs → ersetzen.
                existing.setRate(r.rate)
                DB.save(existing)
                event(ConversionRateUpdatedEvent(existing, arrayOf("rate")))
                changed++
            }
            // sonst: gleicher Kurs → überspringen.
        }
        return changed
    }

    /**
     * Ermittelt das **älteste** Execution-Datum über alle drei Execution-Arten (Handelstag),
     * als frühestes Nachlauf-Datum; null falls gar keine Executions existieren.
     */
    private fun findOldestExecutionDate(tz: TimeZone): LocalDate? {
        // Each of the three sources is queried separately and may be null, so a missing execution
        // type does not stop the others from being used.
        val execution = QExecutionDB()
            .orderBy().timestamp.asc()
            .setMaxRows(1)
            .findOne()
        // Timestamps are turned into dates in the configured time zone, so one instant can fall on
        // different calendar days in different zones.
        val fromExecution = execution?.timestamp?.toLocalDateTime(tz)?.date

        val trade = QIbTwsExecutionDB()
            .time.isNotNull()
            .orderBy().time.asc()
            .setMaxRows(1)
            .findOne()
        val fromTws = trade?.getTime()?.toLocalDateTime(tz)?.date

        val twe = QIbFlexExecutionDB()
            .tradeDate.isNotNull()
            .orderBy().tradeDate.asc()
            .setMaxRows(1)
            .findOne()
        // tradeDate is used as it stands, with no zone conversion, unlike the two timestamp
        // sources above.
        val fromFlex = twe?.tradeDate

        // Returns the earliest of whichever dates exist, or null when all three are null.
        return listOfNotNull(fromExecution, fromTws, fromFlex).minOrNull()
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
