/*
 * Holds one backtest's description and result metrics as display strings and turns them into a
 * semicolon-separated CSV line. fromConfig builds a row from a BacktestConfig and fills in only
 * name, ticker, strategy and entry. csvHeader lists the columns in the same order as toCsvLine, so
 * the two must change together. screenshotFile is never written to the CSV.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.trading.optionomega.model.BacktestConfig
import com.trading.optionomega.model.StrikeSelection
import java.io.File

data class BacktestResultRow(
    val name: String,
    val ticker: String,
    val strategy: String,
    val entry: String,
    val status: BacktestStatus = BacktestStatus.PENDING,
    val cagr: String = "",
    val mar: String = "",
    val maxDrawdownPercent: String = "",
    val winRate: String = "",
    val totalTrades: String = "",
    val totalPnl: String = "",
    val sharpeRatio: String = "",
    val sortinoRatio: String = "",
    val screenshotFile: File? = null,
) {
    /**
     * Fields are joined as they are, without quoting, so no value may contain a semicolon if the
     * 13 columns are to stay aligned with csvHeader.
     */
    fun toCsvLine(): String =
        listOf(
            name,
            ticker,
            strategy,
            entry,
            status.displayName,
            cagr,
            mar,
            maxDrawdownPercent,
            winRate,
            totalTrades,
            totalPnl,
            sharpeRatio,
            sortinoRatio,
        ).joinToString(";")

    companion object {
        fun csvHeader(): String =
            "Name;Ticker;Strategy;Entry;Status;CAGR;MAR;MaxDD%;Win%;Trades;P&L;Sharpe;Sortino"

        fun fromConfig(config: BacktestConfig): BacktestResultRow {
            // Each leg becomes "action optionType selection dteDTE xquantity", and legs are joined
            // with " / ". A delta of 16 shows as "16Δ" and a fixed premium of 2.5 as "$2.5".
            val strategyStr =
                config.strategy.legs.joinToString(" / ") { leg ->
                    val sel =
                        when (val s = leg.strikeSelection) {
                            is StrikeSelection.Delta -> "${s.value}Δ"
                            is StrikeSelection.FixedPremium -> "$${s.value}"
                            is StrikeSelection.PercentageOTM -> "${s.value}%"
                            is StrikeSelection.StrikeOffset -> "±${s.value}"
                        }
                    "${leg.action.displayName} ${leg.optionType.displayName} $sel ${leg.dte}DTE x${leg.quantity}"
                }
            val entryStr =
                "${config.entry.time} ${config.entry.timezone} ${config.entry.frequency.displayName}"
            // Status and metrics keep their defaults, so a new row is PENDING with empty result
            // columns.
            return BacktestResultRow(
                name = config.name,
                ticker = config.ticker.name,
                strategy = strategyStr,
                entry = entryStr,
            )
        }
    }
}
