/*
 * Writes semicolon-separated UTF-8 CSV exports of per-trade P&L and of raw executions into a
 * stream supplied by the caller. Both trade exports first compute a PnlService snapshot, either
 * from a given PnlQuery or from a query built from the UUIDs of given trades. They then pass that
 * snapshot to writeTrades, which writes the header and one row per trade, with each amount given
 * once in the system currency and once in the trade currency. Text cells go through escapeCsv, and
 * both writers close the caller's stream when they finish, so a stream can serve only one export.
 */
package com.weldenor.trading.lot.business.export

import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import com.weldenor.trading.lot.business.pnl.service.priceSourceLabel

import java.io.OutputStream
import java.io.PrintWriter

import mu.KotlinLogging

/**
 * CSV-Export für Trades (P&L in System- und Trade-Währung) und für einzelne Ausführungen.
 *
 * Streaming-Design: jede Zeile wird direkt über einen [PrintWriter] auf den übergebenen
 * [OutputStream] geschrieben. Es wird keine vollständige Zeichenkette im Speicher aufgebaut.
 * Der Writer wird am Ende geschlossen und schließt damit auch den [OutputStream].
 *
 * Spaltentrenner: Semikolon (`;`).
 */
object CsvExport {

    /**
     * The logger is used only to warn about trades that are missing from the P&L result.
     */
    private val logger = KotlinLogging.logger {}

    /**
     * escapeCsv also checks for this separator, so changing the separator changes which values get
     * quoted.
     */
    private const val SEPARATOR = ";"
    /**
     * Lines always end with a bare LF, whatever the platform's line separator is.
     */
    private const val NEWLINE = "\n"

    /**
     * Alle Spaltennamen der Trade-Zeilen (Header).
     */
    val TRADE_COLUMNS: List<String> = listOf(
        "uuid",
        "strategy",
        "name",
        "description",
        "state",
        "first_execution",
        "last_execution",
        "execution_count",
        "realized_pnl",
        "unrealized_pnl",
        "settlement",
        "commission",
        "net_pnl",
        "currency",
        "system_currency",
        "realized_pnl_trade",
        "unrealized_pnl_trade",
        "settlement_trade",
        "commission_trade",
        "net_pnl_trade",
        "price_source",
        "fx_missing"
    )

    /**
     * Export aller Trades, die von der [query] erfasst werden, in den gegebenen [out]-Stream.
     *
     * @param query Filter/Ausführungs-Basis
     * @param currency System-Währung für die P&L-Spalten
     * @param out Ziel-Stream (wird am Ende geschlossen)
     */
    suspend fun exportTrades(query: PnlQuery, currency: String = PnlService.systemCurrency(), out: OutputStream) {
        // The whole snapshot is computed before anything is written, so a failure here leaves the
        // stream untouched and still open.
        val result = PnlService.snapshot(query, currency)
        writeTrades(result, currency, out)
    }

    /**
     * Export aller in [trades] enthaltenen Trades in den gegebenen [out]-Stream.
     * Die P&L wird über eine Abfrage nach den UUIDs der Trades ermittelt; Trades,
     * die im Ergebnis fehlen, werden protokolliert.
     */
    suspend fun exportTrades(trades: Collection<TradeDB>, currency: String = PnlService.systemCurrency(), out: OutputStream) {
        // Collecting into a HashSet drops duplicate UUIDs, so a trade that appears twice is
        // queried only once.
        val uuids = trades.mapTo(HashSet()) { it.getUuid() }
        val result = PnlService.snapshot(PnlQuery(uuids), currency)
        // A trade counts as missing when its UUID is not a key in byTrade. Duplicates in the input
        // collection are counted once per occurrence.
        val fehlt = trades.count { !result.byTrade.containsKey(it.getUuid()) }
        if (fehlt > 0) {
            // This is only a warning: the export still goes ahead and simply leaves those trades
            // out.
            logger.warn { "CSV-Export: $fehlt von ${trades.size} Trades fehlen im P&L-Ergebnis und damit im Export" }
        }
        writeTrades(result, currency, out)
    }

    /**
     * Schreibt den Header und eine Zeile je Trade des [result] in [out],
     * sortiert nach der ersten Ausführung.
     */
    private fun writeTrades(result: PnlResult, currency: String, out: OutputStream) {
        // The writer does not auto-flush. Because of use, it closes both the writer and out when
        // the block ends, even if an exception is thrown.
        PrintWriter(out, false, Charsets.UTF_8).use { w ->
            w.append(TRADE_COLUMNS.joinToString(SEPARATOR)).append(NEWLINE)

            // Rows are ordered by their earliest execution timestamp. A trade with no executions
            // has a null key, and Kotlin's sortedBy puts nulls first, so those trades lead the
            // file.
            result.byTrade.values.sortedBy { it.trade.getExecutions().minOfOrNull { e -> e.getTimestamp() } }.forEach { pnl ->
                val trade = pnl.trade
                val ausfuehrungen = trade.getExecutions()
                // If a trade has no executions, the first and last execution cells stay empty and
                // execution_count is 0.
                val erste = ausfuehrungen.minByOrNull { it.getTimestamp() }?.timestamp
                val letzte = ausfuehrungen.maxByOrNull { it.getTimestamp() }?.timestamp
                val zahlen = pnl.figures
                // Settlement is taken out of the realized figure because it has its own column.
                // For example, realized 150 with settlement 30 exports realized_pnl 120 and
                // settlement 30.
                val realisiertExec = zahlen.realized - zahlen.settlement

                // The order of these appends must match TRADE_COLUMNS exactly, 22 cells in all.
                // Adding or moving a column means changing both places. UUID, state and timestamps
                // are written unescaped.
                w.append(trade.getUuid().toString()).append(SEPARATOR)
                    .append(trade.getStrategy()?.name?.let { escapeCsv(it) } ?: "").append(SEPARATOR)
                    .append(escapeCsv(trade.getName())).append(SEPARATOR)
                    .append(trade.getDescription()?.let { escapeCsv(it) } ?: "").append(SEPARATOR)
                    .append(trade.getState().name).append(SEPARATOR)
                    .append(erste?.toString() ?: "").append(SEPARATOR)
                    .append(letzte?.toString() ?: "").append(SEPARATOR)
                    .append(ausfuehrungen.size.toString()).append(SEPARATOR)
                    .append(cell(realisiertExec.system)).append(SEPARATOR)
                    .append(cell(zahlen.unrealized.system)).append(SEPARATOR)
                    .append(cell(zahlen.settlement.system)).append(SEPARATOR)
                    .append(cell(zahlen.commission.system)).append(SEPARATOR)
                    .append(cell(zahlen.net.system)).append(SEPARATOR)
                    // Währungs-/Settlement-Felder
                    .append(escapeCsv(tradeCurrency(pnl) ?: "")).append(SEPARATOR)
                    .append(escapeCsv(currency)).append(SEPARATOR)
                    .append(cell(realisiertExec.trade)).append(SEPARATOR)
                    .append(cell(zahlen.unrealized.trade)).append(SEPARATOR)
                    .append(cell(zahlen.settlement.trade)).append(SEPARATOR)
                    .append(cell(zahlen.commission.trade)).append(SEPARATOR)
                    .append(cell(zahlen.net.trade)).append(SEPARATOR)
                    .append(pnl.priceSourceLabel() ?: "").append(SEPARATOR)
                    .append((pnl.quality.lotsWithoutFx > 0).toString())
                    .append(NEWLINE)
            }
            // The flush pushes the buffered rows out before use closes the writer.
            w.flush()
        }
    }

    /**
     * Returns an empty cell when the amount or its value is null. Otherwise the value is
     * normalised with toMinScale before it is printed.
     */
    private fun cell(money: Money?): String = money?.value?.toMinScale()?.toString() ?: ""

    /** Trade-Währung aus dem ersten Betrag, der eine trägt (realized, commission, settlement). */
    private fun tradeCurrency(pnl: TradePnl): String? =
        pnl.figures.realized.trade?.currency
            ?: pnl.figures.commission.trade?.currency
            ?: pnl.figures.settlement.trade?.currency

    /**
     * Export der einzelnen Ausführungen (Rohdaten), sortiert nach Zeitstempel, in den gegebenen [out]-Stream.
     * Auch hier: Streaming über einen [PrintWriter].
     */
    fun exportExecutions(executions: Collection<ExecutionDB>, out: OutputStream) {
        // This writer, like the trade writer, closes out when the block ends.
        PrintWriter(out, false, Charsets.UTF_8).use { w ->
            w.append("uuid").append(SEPARATOR)
                .append("timestamp").append(SEPARATOR)
                .append("symbol").append(SEPARATOR)
                .append("size").append(SEPARATOR)
                .append("price").append(SEPARATOR)
                .append("multiplier").append(SEPARATOR)
                .append("currency").append(SEPARATOR)
                .append("commission").append(SEPARATOR)
                .append("commission_currency").append(SEPARATOR)
                .append("settlement").append(SEPARATOR)
                .append("fx_rate_price").append(SEPARATOR)
                .append("fx_rate_commission").append(SEPARATOR)
                .append("account").append(SEPARATOR)
                .append("trade").append(SEPARATOR)
                .append("part").append(SEPARATOR)
                .append("step").append(SEPARATOR)
                .append("ident")
                .append(NEWLINE)

            // The header above must list its 17 names in the same order as the cells appended
            // here. Executions are sorted by timestamp, and ties keep their input order because
            // the sort is stable. Currency fields are written without escaping.
            executions.sortedBy { it.timestamp }.forEach { ex ->
                w.append(ex.getUuid().toString()).append(SEPARATOR)
                    .append(ex.timestamp.toString()).append(SEPARATOR)
                    .append(escapeCsv(ex.getSymbol())).append(SEPARATOR)
                    .append(ex.size.toString()).append(SEPARATOR)
                    .append(ex.getPrice()?.toString() ?: "").append(SEPARATOR)
                    .append(ex.multiplier.toString()).append(SEPARATOR)
                    .append(ex.getCurrency() ?: "").append(SEPARATOR)
                    .append(ex.getCommission()?.toString() ?: "").append(SEPARATOR)
                    .append(ex.getCommissionCurrency() ?: "").append(SEPARATOR)
                    .append(ex.getSettlement()?.toString() ?: "").append(SEPARATOR)
                    .append(ex.getFxRatePrice()?.toString() ?: "").append(SEPARATOR)
                    .append(ex.getFxRateCommission()?.toString() ?: "").append(SEPARATOR)
                    .append(ex.getAccount()?.name?.let { escapeCsv(it) } ?: "").append(SEPARATOR)
                    .append(ex.getTrade()?.name?.let { escapeCsv(it) } ?: "").append(SEPARATOR)
                    .append(ex.getPart()?.name?.let { escapeCsv(it) } ?: "").append(SEPARATOR)
                    .append(ex.getStep()?.getName()?.let { escapeCsv(it) } ?: "").append(SEPARATOR)
                    .append(ex.getIdent()?.let { escapeCsv(it) } ?: "")
                    .append(NEWLINE)
            }
            // The flush makes sure every buffered row has been written before the writer and
            // stream are closed.
            w.flush()
        }
    }

    /**
     * Kapselt einen Wert, wenn er Sonderzeichen enthält (Trennzeichen, Zeilenende, Anführungszeichen).
     */
    private fun escapeCsv(value: String): String {
        // A value is quoted if it contains a semicolon, a double quote or a line feed. Any other
        // value is returned unchanged.
        if (value.contains(SEPARATOR) || value.contains('"') || value.contains('\n')) {
            // Inner quotes are doubled inside the enclosing quotes, so a"b;c becomes "a""b;c".
            return "\"" + value.replace("\"", "\"\"") + "\""
        }
        // A value with no special characters, including an empty string, passes through as it is.
        return value
    }

}
