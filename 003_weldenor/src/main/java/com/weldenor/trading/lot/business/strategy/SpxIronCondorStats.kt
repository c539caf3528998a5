package com.weldenor.trading.lot.business.strategy

/** Strategy health stats over a rolling 60-entry window. Pure, deterministic. */
data class SpxIronCondorStats(
    /** Journal slots in the window (at most 60). */
    val tradingDays: Int,
    /** Most recent trades with a known outcome (at most 60), taken from the whole journal. */
    val trades: Int,
    /** Share of window slots that are trades; null if the window is empty. */
    val tradeRate: Double?,
    /** Wins / trades-with-known-outcome; null if none. */
    val winRate: Double?,
    val stopRate: Double?,
    /** Mean fill credit in $ per spread (fillCredit × 100); null if none. */
    val avgCredit: Double?,
    val avgWinner: Double?,
    val avgLoser: Double?,
    val avgSlippage: Double?,
    /** Worst peak-to-trough drawdown of the running per-contract P&L over the window ($); null if no trades. */
    val maxDrawdownPerContract: Double?,
    val alarms: List<Alarm>,
) {
    enum class Alarm { TRADE_RATE, WIN_RATE, STOP_RATE, AVG_CREDIT, AVG_LOSER, SLIPPAGE, DRAWDOWN }
    /**
     * Only a drawdown pauses the strategy; the other alarms are reported but don't pause it.
     */
    val paused: Boolean get() = Alarm.DRAWDOWN in alarms

    companion object {
        const val WINDOW = 60
        /**
         * Pause the strategy if per-contract drawdown falls below this peak-to-trough limit.
         */
        const val DRAWDOWN_PAUSE_LIMIT = -3_000.0

        fun of(entries: List<SpxIronCondorJournalEntry>): SpxIronCondorStats {
            val window = entries.takeLast(WINDOW)
            // A trade with pnl == 0.0 counts as a loser, not a winner.
            val tradeEntries = entries.filter { it.isTrade && it.pnlPerContract != null }.takeLast(WINDOW)
            val pnls = tradeEntries.mapNotNull { it.pnlPerContract }

            val tradeRate = window.takeIf { it.isNotEmpty() }?.let { w -> w.count { it.isTrade }.toDouble() / w.size }
            val winRate = pnls.takeIf { it.isNotEmpty() }?.let { l -> l.count { it > 0 }.toDouble() / l.size }
            val stopRate = tradeEntries.takeIf { it.isNotEmpty() }?.let { t -> t.count { it.exitReason == "Stop" }.toDouble() / t.size }
            // fillCredit is multiplied by 100 to give dollars per spread, so a fill of 2.40
            // becomes 240.
            val credits = tradeEntries.mapNotNull { it.fillCredit }.map { it * 100 }
            val avgCredit = credits.takeIf { it.isNotEmpty() }?.average()
            val winners = pnls.filter { it > 0 }
            val losers = pnls.filter { it <= 0 }
            val avgWinner = winners.takeIf { it.isNotEmpty() }?.average()
            val avgLoser = losers.takeIf { it.isNotEmpty() }?.average()
            val avgSlippage = tradeEntries.mapNotNull { it.slippageVsMid }.takeIf { it.isNotEmpty() }?.average()
            val maxDd = pnls.takeIf { it.isNotEmpty() }?.let {
                var cum = 0.0; var peak = 0.0; var dd = 0.0
                // Running sum starts at 0 with peak 0, so an opening loss already counts as
                // drawdown; pnls +500, -800, -400 give cumulative 500, -300, -700 and a result of
                // -1200.
                for (p in it) { cum += p; if (cum > peak) peak = cum; dd = minOf(dd, cum - peak) }
                dd
            }

            val alarms = buildList {
                // The trade rate is checked only once the window is full, so a short journal never
                // raises this alarm.
                if (window.size >= WINDOW && tradeRate != null && (tradeRate < 0.25 || tradeRate > 0.55)) add(Alarm.TRADE_RATE)
                if (pnls.size >= 20 && winRate != null && winRate < 0.65) add(Alarm.WIN_RATE)
                if (pnls.size >= 20 && stopRate != null && stopRate > 0.30) add(Alarm.STOP_RATE)
                if (credits.size >= 20 && avgCredit != null && avgCredit < 220.0) add(Alarm.AVG_CREDIT)
                if (avgLoser != null) {
                    // This counts every loser, including break-even trades at 0.0.
                    val worst = losers.count { it <= 0 }
                    if (worst >= 5 && avgLoser < -900) add(Alarm.AVG_LOSER)
                }
                if (avgSlippage != null && tradeEntries.size >= 10 && avgSlippage > 0.30) add(Alarm.SLIPPAGE)
                // Strictly below the limit: a drawdown of exactly -3000 doesn't pause.
                if (maxDd != null && maxDd < DRAWDOWN_PAUSE_LIMIT) add(Alarm.DRAWDOWN)
            }

            return SpxIronCondorStats(window.size, tradeEntries.size, tradeRate, winRate, stopRate, avgCredit, avgWinner, avgLoser, avgSlippage, maxDd, alarms)
        }
    }
}
