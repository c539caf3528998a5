/*
 * Resolves user-supplied trade references, account references and time bounds into database values
 * for MCP tools. The lookup helpers run their queries through queryDb on the IO dispatcher and
 * throw McpToolException with German messages naming a listing tool when nothing matches. The time
 * parsers try a full ISO instant first and fall back to a plain ISO date at UTC day boundaries.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

class AppMcpDataSource : McpDataSource {

    // ------------------------------------------------------------------
    // Lookup helpers — both return all matches.
    // ------------------------------------------------------------------

    /**
     * Treats [ref] as a UUID when it parses as one, otherwise it's matched
     * (case-insensitive) against [TradeDB.name]. Throws if no match.
     */
    private suspend fun resolveTradeUuids(ref: String): List<Uuid> {
        // A failed parse yields null, so any non-UUID text falls through to the name match, while
        // text that parses as a UUID is never compared against names.
        val uuidAttempt = runCatching { Uuid.parse(ref) }.getOrNull()
        val matches = queryDb {
            val q = QTradeDB()
            val query = if (uuidAttempt != null) q.uuid.eq(uuidAttempt) else q.name.ieq(ref)
            // A name shared by several trades returns every matching UUID.
            query.findList().map { it.uuid }
        }
        if (matches.isEmpty()) {
            throw McpToolException(
                "Kein Trade mit UUID oder Name '$ref' gefunden. " +
                    "Kandidaten liefert lot_trades_list.",
            )
        }
        return matches
    }

    /**
     * Returns all accounts whose [AccountDB.name] or [AccountDB.accountNbr]
     * equals [ref] (case-insensitive). Throws if no match.
     */
    private suspend fun resolveAccounts(ref: String): List<AccountDB> {
        // Loads every account and filters in memory; an account with a null accountNbr can match
        // only by name.
        val all = queryDb { QAccountDB().findList() }
        val matches = all.filter {
            it.name.equals(ref, ignoreCase = true) ||
                (it.accountNbr?.equals(ref, ignoreCase = true) ?: false)
        }
        if (matches.isEmpty()) {
            throw McpToolException(
                "Kein Konto mit Name oder Kontonummer '$ref' gefunden. " +
                    "Verfügbare Konten liefert lot_accounts_list.",
            )
        }
        return matches
    }

    /**
     * Example: "2026-01-15" becomes 2026-01-15T00:00:00Z, making the lower bound inclusive of that
     * whole day.
     */
    private fun parseLowerBound(value: String): Instant =
        runCatching { Instant.parse(value) }.getOrNull()
            ?: parseDate(value).atStartOfDayIn(TimeZone.UTC)

    // A plain date is taken as the last nanosecond of that day (UTC).
    private fun parseUpperBound(value: String): Instant {
        runCatching { Instant.parse(value) }.getOrNull()?.let { return it }
        // Example: "2026-01-15" gives 2026-01-16T00:00Z; one nanosecond earlier is
        // 2026-01-15T23:59:59.999999999Z.
        val nextDay = parseDate(value).plus(1, DateTimeUnit.DAY).atStartOfDayIn(TimeZone.UTC)
        return nextDay - 1.toDuration(DurationUnit.NANOSECONDS)
    }

    /**
     * Callers reach this only after the instant parse fails, so the error message covers both
     * accepted formats.
     */
    private fun parseDate(value: String): LocalDate = runCatching { LocalDate.parse(value) }
        .getOrNull()
        ?: throw McpToolException(
            "'$value' ist kein gültiger Zeitpunkt. Erwartet wird ein ISO-Datum " +
                "wie 2026-01-15 oder ein ISO-Zeitstempel wie 2026-01-15T14:30:00Z.",
        )

    /**
     * Runs the blocking query on Dispatchers.IO and suspends the caller until it returns.
     */
    private suspend fun <T> queryDb(block: () -> T): T = withContext(Dispatchers.IO) { block() }

}
