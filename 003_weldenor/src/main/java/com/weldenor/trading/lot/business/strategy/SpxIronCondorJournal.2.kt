/*
 * Keeps a per-day journal of SPX Iron Condor results and the state of the currently open position,
 * both stored as JSON strings in GenericValueDB rows under context SPX_IRON_CONDOR. Each row hangs
 * off a trade's generic container, and the trade is resolved from the UUID string carried by the
 * entry or position. Journal rows are read back by scanning every trade of the strategy, which is
 * how append enforces one row per date before writing. The open position is written with
 * saveOpenPosition, recovered with loadOpenPosition after a restart, and removed with
 * clearOpenPosition, each touching only the OPEN_POSITION key.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.common.db.DBEx
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QGenericValueDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB

import io.ebean.DB

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlin.uuid.Uuid

/**
 * Append-only journal of all SPX Iron Condor trading days and the
 * persistence of the open position (restart resilience).
 *
 * Journal rows live as JSON in `GenericValueDB` (context
 * [CONTEXT], key [KEY_JOURNAL]) attached to the trade they belong to,
 * or to an archived placeholder trade if no trade can be found.
 */
class SpxIronCondorJournal {

    companion object {
        const val CONTEXT = "SPX_IRON_CONDOR"

        /** Journal rows (one [SpxIronCondorJournalEntry] each). */
        const val KEY_JOURNAL = "JOURNAL"

        /** The currently open position, if any (restart resilience). */
        const val KEY_OPEN_POSITION = "OPEN_POSITION"

        /**
         * ignoreUnknownKeys lets stored JSON carrying fields the entry classes no longer declare
         * still decode, and encodeDefaults writes default-valued properties so stored rows are
         * complete.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    /**
     * Appends one journal row. Returns `true` if new, `false` if the
     * trading day already has a row (append-only, never overwritten).
     */
    @Synchronized
    fun append(entry: SpxIronCondorJournalEntry): Boolean {
        // Check and write run under the same monitor, so two concurrent appends for one date
        // cannot both pass this test; hasEntry reloads every journal row, so each append costs a
        // full scan.
        if (hasEntry(entry.date)) {
            logger.warn { "SPX Iron Condor: Journal hat bereits eine Zeile für ${entry.date} — append-only, neue Zeile verworfen: $entry" }
            return false
        }
        val encoded = Json.encodeToString(entry)
        // An unparsable UUID string is treated like a missing trade rather than throwing, and the
        // entry then goes to the placeholder.
        val trade = entry.tradeUuid?.let { tradeUuid ->
            runCatching { Uuid.parse(tradeUuid) }.getOrNull()?.let {
                QTradeDB().uuid.eq(it).findOne()
            }
        }
        if (trade == null && entry.isTrade) {
            logger.warn { "SPX Iron Condor: Journalzeile ${entry.date} ohne auffindbaren Trade (${entry.tradeUuid}) — wird an einem archivierten Platzhalter-Trade abgelegt" }
        }
        DB.beginTransaction().use { tx ->
            val target = trade ?: noTradePlaceholder(entry)
            val container = target.getGenericContainer() ?: GenericContainerDB().also {
                target.setGenericContainer(it)
                it.trade = target
            }
            // A trade holds at most one journal value: an existing one is reused and its string
            // replaced, so the trade-to-row relation stays one-to-one.
            val value = container.values.firstOrNull {
                it.context == CONTEXT && it.key == KEY_JOURNAL
            } ?: GenericValueDB().also {
                container.values.add(it)
                it.container = container
                it.context = CONTEXT
                it.key = KEY_JOURNAL
            }
            value.setStringValue(encoded)
            // Container and all its values are saved inside the transaction; nothing persists
            // unless commit is reached.
            save(target.getGenericContainer())
            tx.commit()
        }
        logger.info { "SPX Iron Condor: Journal ${entry.date} → ${entry.exitReason}" }
        return true
    }

    /** Whether a journal row for [date] already exists. */
    fun hasEntry(date: String): Boolean = readEntries().any { it.date == date }

    fun hasEntry(date: LocalDate) = hasEntry(date.toString())

    /** All journal rows, oldest first. */
    fun readEntries(): List<SpxIronCondorJournalEntry> {
        // Only the first JOURNAL value per trade is read, so each trade contributes at most one
        // row; undecodable rows become null via decode and are dropped.
        return QTradeDB()
            .strategy.ident.eq(SpxIronCondorStrategy.STRATEGY_IDENT)
            .findList()
            .mapNotNull { trade ->
                trade.getGenericContainer()?.values?.firstOrNull {
                    it.context == CONTEXT && it.key == KEY_JOURNAL
                }?.getStringValue()?.let { decode(it, "Trade ${trade.name}") }
            }
            .sortedBy { it.date }
    }

    /**
     * [TradeState.ARCHIVED] placeholder trade for journal rows without a
     * findable trade.
     */
    private fun noTradePlaceholder(entry: SpxIronCondorJournalEntry): TradeDB {
        // The placeholder is named from the entry date and forced to ARCHIVED state in the init
        // block.
        val name = "SPX IC ${entry.date} – kein Trade"
        return FindOrCreateTradeCmd(
            null,
            {
                it.name = name
                it.setState(TradeState.ARCHIVED)
            },
            strategy(),
            name,
            false,
            "SPX Iron Condor: ${entry.exitReason}",
        ).execute().trade
    }

    /** Statistics over all journal rows. */
    fun stats(): SpxIronCondorStats = SpxIronCondorStats.of(readEntries())

    // ---- Open position -------------------------------------------------

    /** Persists the open position so its state survives a restart. */
    @Synchronized
    fun saveOpenPosition(position: SpxIronCondorOpenPosition) {
        // Without a resolvable trade there is nowhere to attach the state, so the method logs and
        // returns without writing anything.
        val trade = position.tradeUuid
            ?.let { runCatching { Uuid.parse(it) }.getOrNull() }
            ?.let { QTradeDB().uuid.eq(it).findOne() }
            ?: run {
                logger.error { "SPX Iron Condor: offene Position ohne Trade (${position.tradeUuid}) — Zustand für den Neustart NICHT gespeichert" }
                return
            }
        DB.beginTransaction().use { tx ->
            val container = trade.getGenericContainer() ?: GenericContainerDB().also {
                trade.setGenericContainer(it)
                it.trade = trade
            }
            // Uses the configured json instance, the same one loadOpenPosition decodes with.
            val encoded = json.encodeToString(position)
            val value = container.values.firstOrNull {
                it.context == CONTEXT && it.key == KEY_OPEN_POSITION
            } ?: GenericValueDB().also {
                container.values.add(it)
                it.container = container
                it.context = CONTEXT
                it.key = KEY_OPEN_POSITION
            }
            value.setStringValue(encoded)
            save(trade.getGenericContainer())
            tx.commit()
        }
    }

    /** The stored open position, if any. */
    fun loadOpenPosition(): SpxIronCondorOpenPosition? = QGenericValueDB()
        .context.eq(CONTEXT)
        .key.eq(KEY_OPEN_POSITION)
        .findList()
        .mapNotNull {
            // Every trade may carry its own OPEN_POSITION value; unreadable ones are logged and
            // skipped, and the one with the latest fillTime wins, or null if none remain.
            it.getStringValue()?.let { s ->
                runCatching { json.decodeFromString<SpxIronCondorOpenPosition>(s) }
                    .onFailure { err -> logger.warn(err) { "SPX Iron Condor: gespeicherte offene Position nicht lesbar" } }
                    .getOrNull()
            }
        }
        .maxByOrNull { it.fillTime }

    /** Removes the open-position state. */
    @Synchronized
    fun clearOpenPosition() {
        try {
            DB.beginTransaction().use { tx ->
                QGenericValueDB()
                    .context.eq(CONTEXT)
                    .key.eq(KEY_OPEN_POSITION)
                    .findList()
                    .forEach {
                        // Removing the value from its container's in-memory list keeps a cached
                        // container from re-saving the deleted row later.
                        it.container?.values?.remove(it)
                        DB.delete(it)
                    }
                tx.commit()
            }
        } catch (e: Exception) {
            // Failures are logged, not rethrown, so callers continue even when stale state may
            // remain.
            logger.warn(e) { "SPX Iron Condor: Zustand der offenen Position nicht löschbar" }
        }
    }

    // ---- Helpers -------------------------------------------------------

    private fun strategy() = FindOrCreateStrategyCmd(
        { it.ident.eq(SpxIronCondorStrategy.STRATEGY_IDENT) },
        { it.ident = SpxIronCondorStrategy.STRATEGY_IDENT },
        SpxIronCondorStrategy.STRATEGY_NAME,
        "autocreated ${now()}",
    ).execute().strategy

    private fun save(container: GenericContainerDB?) {
        // Saves the container followed by each of its values; with a null container only null is
        // passed, leaving saveAllNotNull nothing to persist.
        DBEx.saveAllNotNull(container, *(container?.values ?: emptyList()).toTypedArray())
    }

    /**
     * Returns null instead of throwing so one corrupt row cannot break readEntries; origin only
     * labels the warning.
     */
    private fun decode(value: String, origin: String): SpxIronCondorJournalEntry? = runCatching {
        json.decodeFromString<SpxIronCondorJournalEntry>(value)
    }.onFailure {
        logger.warn(it) { "SPX Iron Condor: Journalzeile an $origin nicht lesbar — übersprungen" }
    }.getOrNull()
}
