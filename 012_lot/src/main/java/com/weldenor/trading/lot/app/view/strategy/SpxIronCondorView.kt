/*
 * Builds the SPX iron condor view's text: a wrapping reason label added to a MigPane, plus
 * renderings of preview parts, statistics and alarms from strategy resource strings, with missing
 * numbers shown as a dash.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.business.strategy.SpxIronCondorStats

import java.util.Locale

import javafx.scene.control.Label

import org.tbee.javafx.scene.layout.MigPane

internal fun MigPane.addStepReason(): Label =
    addLabel(null, "hidemode 3, span 2, growx, wmin 0, wrap") {
        styleClass.add("checklist-reason")
        isWrapText = true
        // Equals Region.USE_PREF_SIZE, so the minimum height follows the preferred height and
        // wrapped lines are not cut off.
        minHeight = Double.NEGATIVE_INFINITY
    }

internal fun List<SpxIronCondorState.PreviewPart>.renderPreview() = joinToString("\n") { part ->
    when (part) {
        SpxIronCondorState.PreviewPart.ContractChanged -> strategyString("spxIronCondor.preview.contractChanged")
        is SpxIronCondorState.PreviewPart.Contracts -> strategyFormat("spxIronCondor.preview.contract", part.symbol)
        is SpxIronCondorState.PreviewPart.OrderLine -> "• ${part.text}"
    }
}

/**
 * Turns a fraction into a whole percent, so 0.456 gives "46 %".
 */
private fun pct(v: Double?): String = v?.let { "%.0f %%".format(Locale.ROOT, it * 100) } ?: "–"

private fun usd(v: Double?): String = v?.let { "%.0f".format(Locale.ROOT, it) } ?: "–"

internal fun SpxIronCondorStats?.renderStats() = this?.let {
    // A stats object with zero trading days renders the same text as null stats.
    if (tradingDays == 0) return@let strategyString("spxIronCondor.stats.none")
    val avgSlippageText = avgSlippage?.let { "%.2f".format(Locale.ROOT, it) } ?: "–"

    strategyFormat(
        "spxIronCondor.stats.label",
        tradingDays,
        trades,
        pct(tradeRate),
        pct(winRate),
        pct(stopRate),
        usd(avgCredit),
        usd(avgWinner),
        usd(avgLoser),
        avgSlippageText,
        usd(maxDrawdownPerContract),
    )
} ?: strategyString("spxIronCondor.stats.none")

internal fun SpxIronCondorStats.renderAlarms() = strategyFormat(
    "spxIronCondor.alarms.label",
    alarms.joinToString(", ") { strategyString("spxIronCondor.alarm.${it.name}") }
)
