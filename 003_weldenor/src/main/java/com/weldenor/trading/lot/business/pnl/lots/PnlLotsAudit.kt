/*
 * Audits the stored PnL lots of a set of trades against a fresh in-memory recalculation from their
 * executions, and also flags other data problems. verify removes duplicate trades, bulk-loads
 * executions and stored lots, and then runs three checks for each trade: compare (recalculated
 * versus stored lots, totals, system currency, Long→Short executions and settlement on entry),
 * inspectExecutions (duplicate idents) and inspectOpenLots (archived trades with open lots, and
 * jumps in closing prices). One ContractCache and one DailyCloseCache are shared by all trades in
 * a call. Findings are only returned and logged.
 */
package com.weldenor.trading.lot.business.pnl.lots

import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QPnlLotDB
import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.TimeZone

import mu.KotlinLogging

/**
 * Prüft **gespeicherte** Lot-Zeilen gegen dasjenige, was [LotCalculator] aus den aktuell
 * gespeicherten Executions berechnen würde.
 *
 * Darüber hinaus geprüft werden:
 *  - doppelte Idents je Konto
 *  - Short-Lots von Aktien, die in derselben Execution eröffnet wurden, die ein Long-Lot
 *    geschlossen hat (Long→Short in **einer** Execution, mögliches Aktiensplit-Signal)
 *  - Lots mit gesetztem [PnlLotDB.settlementEntry]
 *  - archivierte Trades mit offenen Lots
 *  - heuristischer Split-Verdacht: offene Aktien-Lots, deren Schlusskurs-Reihe zwischen zwei
 *    Handelstagen um mehr als [SPLIT_SUSPECT_THRESHOLD] springt
 */
object PnlLotsAudit {

    /**
     * Also passed to ContractCache, which logs through it.
     */
    private val logger = KotlinLogging.logger { }

    /** Heuristik-Schwelle für den Split-Verdacht (Tagesveränderung als Anteil, ±). */
    val SPLIT_SUSPECT_THRESHOLD = "0.4".toXBigNum()

    /** Höchstzahl der Lot-Schlüssel, die je Richtung in einem Befund aufgeführt werden. */
    const val MAX_DETAIL_ITEMS = 3

    /**
     * Prüft die angegebenen [trades] im direkten Vergleich gegen ihre gespeicherten Lots.
     *
     * @return alle Befunde; leer, wenn kein Datenproblem erkannt wurde
     */
    fun verify(
        trades: Collection<TradeDB>,
        systemCurrency: String = PreConfiguration.state.value.systemCurrency,
        fx: FxLookup = FxLookup.default,
        now: Instant = Clock.System.now()
    ): List<LotDifference> {
        // Deduplicating by UUID means a trade passed twice is audited once, so its findings are
        // not doubled.
        val uniqueTrades = trades.distinctBy { trade -> trade.getUuid() }
        // An empty input returns before any database query runs.
        if (uniqueTrades.isEmpty()) return emptyList()

        val uuids = uniqueTrades.map { trade -> trade.getUuid() }
        val executionsByTrade = PnlLots.loadExecutions(uuids)
        // Chunks of 200 keep each IN list bounded, so 450 UUIDs become queries of 200, 200 and 50.
        // Trades that have no stored lots get no map entry, which is why the loop reads the map
        // with orEmpty.
        val storedLots = uuids.chunked(200).flatMap { chunk ->
            QPnlLotDB()
                .trade.uuid.isIn(chunk)
                .findList()
        }.groupBy { lot -> lot.trade.getUuid() }

        // A single instance serves the stock checks in compare and inspectOpenLots for every trade
        // in this call.
        val contracts = ContractCache(logger, consequence = "Aktienprüfung im Lot-Audit übersprungen")
        // Bound to a single now, so every close series loaded in this call ends at the same
        // instant.
        val dailyCloses = DailyCloseCache(now = now)
        val differences = buildList {
            for (trade in uniqueTrades) {
                val executions = executionsByTrade[trade.getUuid()].orEmpty()
                // The expected lots are computed only in memory for the comparison and are not
                // written back.
                val expected = LotCalculator.calculate(trade, executions, systemCurrency, fx)
                val stored = storedLots[trade.getUuid()].orEmpty()

                // The order of these calls sets the order of a trade's findings: recalculation
                // checks first, then execution checks, then open-lot checks.
                addAll(compare(trade, expected, stored, systemCurrency, contracts))
                addAll(inspectExecutions(trade, executions))
                addAll(inspectOpenLots(trade, stored, contracts, dailyCloses))
            }
        }

        // Appends the count per kind, for example {LOTS_DIFFER=1, SPLIT_SUSPECT=2}, and only when
        // there are findings.
        logger.info {
            "Lot-Audit: ${uniqueTrades.size} Trades geprüft, ${differences.size} Befunde" +
                if (differences.isEmpty()) "" else " ${differences.groupingBy { it.kind }.eachCount()}"
        }
        return differences
    }

    // Rechen-Pfad ================================================================================

    /**
     * Vergleicht die gespeicherten Lots eines Trades mit dem aus den Executions
     * neuberechneten Soll-Zustand.
     */
    private fun compare(
        trade: TradeDB,
        expected: List<PnlLotDB>,
        stored: List<PnlLotDB>,
        systemCurrency: String,
        contracts: ContractCache,
    ): List<LotDifference> {
        val differences = mutableListOf<LotDifference>()

        // Local helper that stamps each finding with this trade's UUID and name.
        fun add(kind: LotDifference.Kind, detail: String) {
            differences += LotDifference(trade.getUuid(), trade.getName(), kind, detail)
        }

        // Both key lists are sorted, so the equality check below does not depend on load or
        // calculation order.
        val expectedKeys = expected.map(::auditKey).sorted()
        val storedKeys = stored.map(::auditKey).sorted()

        // When the counts differ, only the counts are reported; the per-key comparison runs only
        // when the counts match.
        if (expectedKeys.size != storedKeys.size) {
            add(
                kind = LotDifference.Kind.LOTS_DIFFER,
                detail = "erwartet ${expectedKeys.size} Lots, gespeichert ${storedKeys.size}"
            )
        } else if (expectedKeys != storedKeys) {
            // Gleiche Anzahl, aber andere Inhalte: fehlende vs. zusätzliche Lots zeigen.
            val missing = (expectedKeys - storedKeys.toSet()).take(MAX_DETAIL_ITEMS)
            // Subtracting a set removes every copy of a matching key, and each side is cut to at
            // most MAX_DETAIL_ITEMS entries.
            val extra = (storedKeys - expectedKeys.toSet()).take(MAX_DETAIL_ITEMS)
            add(
                kind = LotDifference.Kind.LOTS_DIFFER,
                detail = "fehlt in Tabelle: $missing; nur in Tabelle: $extra"
            )
        }

        // Totals are compared separately from the keys, so a TOTALS_DIFFER finding can appear next
        // to LOTS_DIFFER or on its own.
        val expectedTotals = totals(expected)
        val storedTotals = totals(stored)
        if (expectedTotals != storedTotals) {
            add(
                kind = LotDifference.Kind.TOTALS_DIFFER,
                detail = "erwartet $expectedTotals, gespeichert $storedTotals"
            )
        }

        // Lots, die eine andere als die aktuelle Systemwährung tragen.
        val staleSystemCurrencies = stored
            .map { lot -> lot.systemCurrency }
            .filter { currency -> currency != systemCurrency }
            .toSortedSet()
        // The sorted set lists each foreign system currency once, in a stable order.
        if (staleSystemCurrencies.isNotEmpty()) {
            add(
                kind = LotDifference.Kind.STALE_SYSTEM_CURRENCY,
                detail = "Lots tragen $staleSystemCurrencies, aktuell ist $systemCurrency"
            )
        }

        // Aktiensplit-Signal: ein Short-Lot einer Aktie, das in genau der Execution eröffnet wurde,
        // die ein Long-Lot geschlossen hat.
        val longExitExecutionIds = stored
            .filter { lot -> lot.quantity > XBigNum.ZERO }
            .mapNotNull { lot -> lot.exitExecution?.getUuid() }
            .toSet()

        // Positive quantities are long and negative ones short. Example: a long lot of 100 closed
        // by selling 150 leaves a short lot of -50 whose entry execution is that same sell, so it
        // is flagged if the symbol is a stock.
        stored.filter { lot ->
            lot.quantity < XBigNum.ZERO &&
                lot.entryExecution?.getUuid()?.let { it in longExitExecutionIds } == true &&
                contracts.isStock(lot.symbol)
        }.forEach { lot ->
            add(
                kind = LotDifference.Kind.SHORT_STOCK_LOT,
                detail = "${lot.symbol} ${lot.quantity} ab ${lot.entryDay} – Long→Short in einer " +
                    "Execution, Aktiensplit ohne Korrektur-Execution?"
            )
        }

        // Lots mit gesetzter, von null verschiedener Abwicklung beim Einstieg.
        stored.filter { lot ->
            lot.settlementEntry?.let { settlement -> !settlement.isZero() } == true
        }.forEach { lot ->
            add(
                kind = LotDifference.Kind.SETTLEMENT_ON_ENTRY,
                detail = "${lot.symbol} ${lot.quantity} ab ${lot.entryDay}: " +
                    "settlementEntry ${lot.settlementEntry}"
            )
        }

        return differences
    }

    // Execution-Prüfungen ========================================================================

    /**
     * Meldet Executions mit Ident, die sich Konto, Ident und Menge mit einer anderen Execution teilen.
     */
    private fun inspectExecutions(
        trade: TradeDB,
        executions: List<ExecutionDB>,
    ): List<LotDifference> {
        // Executions without an ident are skipped. Sizes are normalized, so 1.0 and 1.00 fall into
        // the same group. A missing account gives a null key part, which is shown as "?".
        return executions
            .filter { execution -> execution.getIdent() != null }
            .groupBy { execution -> Triple(execution.getAccount()?.getAccountNbr(), execution.getIdent(), norm(execution.getSize())) }
            .filterValues { group -> group.size > 1 }
            .map { (key, group) ->
                LotDifference(
                    tradeUuid = trade.getUuid(),
                    tradeName = trade.getName(),
                    kind = LotDifference.Kind.DUPLICATE_IDENT,
                    detail = "${group.first().symbol} ${key.third} ident ${key.second} Konto ${key.first ?: "?"}: " +
                        "${group.size} Executions (${group.map { it.getTimestamp() }.sorted()})"
                )
            }
    }

    // Lot-Prüfungen ==============================================================================

    /**
     * Prüft gespeicherte offene Lots gegen den Trade-Zustand und Kursdaten.
     */
    private fun inspectOpenLots(
        trade: TradeDB,
        stored: List<PnlLotDB>,
        contracts: ContractCache,
        dailyCloses: DailyCloseCache
    ): List<LotDifference> {
        // Only open lots matter here; a trade whose lots are all closed yields nothing.
        val openLots = stored.filter { lot -> lot.isOpen }
        if (openLots.isEmpty()) return emptyList()

        val differences = mutableListOf<LotDifference>()

        // One finding per archived trade lists all of its open lots together.
        if (trade.getState() == TradeState.ARCHIVED) {
            // Each quantity is normalized, so the summary shows it at minimal scale.
            val summary = openLots.joinToString(", ") { lot ->
                "${lot.symbol} ${norm(lot.quantity)} ab ${lot.entryDay}"
            }
            differences += LotDifference(
                trade.getUuid(),
                trade.getName(),
                LotDifference.Kind.ARCHIVED_WITH_OPEN_LOT,
                "archiviert, aber offen: $summary"
            )
        }

        // Split-Heuristik nur für Aktien: springt der Tagesschluss zwischen zwei aufeinanderfolgenden
        // Kursen um mehr als [SPLIT_SUSPECT_THRESHOLD], wird ein Split ohne Korrektur-Execution vermutet.
        openLots
            .filter { lot -> contracts.isStock(lot.symbol) }
            .groupBy { lot -> lot.symbol }
            .forEach { (symbol, lots) ->
                val from = lots.minOf { lot -> lot.entryTimestamp }
                // Uses the earliest entry among the open lots of this symbol, so one close series
                // covers all of them.
                val closes = dailyCloses.closesSince(symbol, from)
                closes.zipWithNext().forEach { (previous, current) ->
                    val before = checkNotNull(previous.getPrice())
                    val after = checkNotNull(current.getPrice())
                    // A zero previous close would make the division below fail; return@forEach
                    // skips just this pair and goes on to the next one.
                    if (before.isZero()) return@forEach

                    // Relative change from one close to the next. Example: 100 → 50 gives -0.5,
                    // whose absolute value exceeds 0.4 and is flagged; 100 → 70 gives -0.3 and is
                    // not. Every pair above the threshold adds its own finding.
                    val change = (after - before) / before
                    if (change.abs() > SPLIT_SUSPECT_THRESHOLD) {
                        differences += LotDifference(
                            trade.getUuid(),
                            trade.getName(),
                            LotDifference.Kind.SPLIT_SUSPECT,
                            "$symbol offen seit ${lots.minOf { lot -> lot.entryDay }}: " +
                                "Tagesschluss ${previous.getDate()} $before → ${current.getDate()} $after " +
                                "(${change.percent()}), Aktiensplit ohne Korrektur-Execution?"
                        )
                    }
                }
            }

        return differences
    }

    // Cache ======================================================================================

    /**
     * Tagesschlusskurse je Symbol; ein bereits geladener Zeitraum wird wiederverwendet, solange er
     * die Anfrage abdeckt.
     */
    private class DailyCloseCache(private val now: Instant) {

        /**
         * Holds one entry per symbol; a request that starts earlier than the cached range replaces
         * that symbol's entry.
         */
        private val loaded = HashMap<String, Entry>()

        fun closesSince(symbol: String, from: Instant): List<PriceSnapshotDB> {
            // The cache is reused only if it starts at or before the requested instant; otherwise
            // the series is reloaded from the new start up to now. Only snapshots with a date, a
            // price and no timestamp are kept, sorted by date.
            val entry = loaded[symbol]
                ?.takeIf { cached -> cached.from <= from }
                ?: Entry(
                    from = from,
                    closes = PriceSnapshots.between(symbol, from, now)
                        .filter { snapshot -> snapshot.getTimestamp() == null && snapshot.getDate() != null && snapshot.getPrice() != null }
                        .sortedBy { snapshot -> checkNotNull(snapshot.getDate()) }
                ).also { loaded[symbol] = it }

            // The cached entry may start earlier than this request, so it is cut to the requested
            // day, measured in UTC.
            val fromDay = from.toLocalDate(TimeZone.UTC)
            return entry.closes.filter { snapshot -> checkNotNull(snapshot.getDate()) >= fromDay }
        }

        /**
         * from records where the loaded range begins; closesSince checks it to decide whether to
         * reuse the entry.
         */
        private class Entry(val from: Instant, val closes: List<PriceSnapshotDB>)
    }

    // Hilfen =====================================================================================

    /**
     * Schlüssel eines Lots für den Soll-Ist-Vergleich aus allen Kennzahlen einschließlich der
     * Gebühren und Abwicklungen.
     */
    private fun auditKey(lot: PnlLotDB): String = listOf(
        lot.symbol,
        norm(lot.quantity),
        lot.entryTimestamp.toString(),
        lot.exitTimestamp?.toString(),
        lot.entryPrice?.let(::norm),
        lot.exitPrice?.let(::norm),
        lot.pnl?.let(::norm),
        norm(lot.commissionEntry),
        lot.commissionExit?.let(::norm),
        lot.settlementEntry?.let(::norm),
        lot.settlementExit?.let(::norm)
    ).joinToString("|")

    /**
     * Missing pnl, commissionExit or settlement values count as zero, and settlement sums the
     * entry and exit amounts of every lot.
     */
    private fun totals(lots: List<PnlLotDB>): Totals = Totals(
        pnl = norm(lots.fold(XBigNum.ZERO) { acc, lot -> acc + (lot.pnl ?: XBigNum.ZERO) }),
        commissionEntry = norm(lots.fold(XBigNum.ZERO) { acc, lot -> acc + lot.commissionEntry }),
        commissionExit = norm(lots.fold(XBigNum.ZERO) { acc, lot -> acc + (lot.commissionExit ?: XBigNum.ZERO) }),
        settlement = norm(lots.fold(XBigNum.ZERO) { acc, lot ->
            acc + ((lot.settlementEntry ?: XBigNum.ZERO) + (lot.settlementExit ?: XBigNum.ZERO))
        })
    )

    /**
     * Multiplies by 100, calls round with 0.1 and reduces to minimal scale; for example -0.5 is
     * shown as "-50 %".
     */
    private fun XBigNum.percent(): String =
        (this * "100".toXBigNum()).round("0.1".toXBigNum()).toMinScale().let { "$it %" }

    /** Skaliert auf ein einheitliches Minimum, damit `1.0` und `1.00` gleich behandelt werden. */
    private fun norm(value: XBigNum): String = value.toMinScale().toString()

    /**
     * Keeps the normalized strings, so the data-class equality used in compare ignores scale
     * differences such as 2.0 versus 2.00.
     */
    private data class Totals(
        val pnl: String,
        val commissionEntry: String,
        val commissionExit: String,
        val settlement: String
    ) {
        // This text appears in the TOTALS_DIFFER detail on both the expected and the stored side.
        override fun toString(): String =
            "pnl=$pnl commissionEntry=$commissionEntry commissionExit=$commissionExit settlement=$settlement"
    }
}
