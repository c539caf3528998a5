package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.utils.toObservableValue
import javafx.beans.binding.Bindings
import javafx.beans.value.ObservableValue
import javafx.css.PseudoClass
import javafx.scene.Node
import javafx.scene.control.Tooltip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Style class added to any node bound with [bindPnlQualityMarker]. */
const val PNL_QUALITY_STYLE_CLASS = "pnl-quality"

private val STALE = PseudoClass.getPseudoClass("stale")
private val INCOMPLETE = PseudoClass.getPseudoClass("incomplete")

/**
 * Marks the node as carrying a P&L that has quality caveats: the [PNL_QUALITY_STYLE_CLASS]
 * style class plus `:stale` / `:incomplete` pseudo-classes, with a generated tooltip listing
 * the caveats while any is present. An intact quality clears every marker. The tooltip text
 * is recomputed on language changes.
 */
fun Node.bindPnlQualityMarker(quality: ObservableValue<PnlQualityHint>) {
    // Guarded so that binding the same node twice doesn't add the style class a second time.
    if (PNL_QUALITY_STYLE_CLASS !in styleClass) {
        styleClass.add(PNL_QUALITY_STYLE_CLASS)
    }
    val tooltip = Tooltip().apply {
        // Depends on the locale as well as the quality, so a language switch rebuilds the text
        // even while the hint stays the same.
        textProperty().bind(Bindings.createStringBinding({ quality.value.tooltipText() }, quality, I18n.localeProperty))
    }
    fun apply(q: PnlQualityHint) {
        pseudoClassStateChanged(STALE, q.stale)
        pseudoClassStateChanged(INCOMPLETE, q.incomplete)
        // The tooltip is installed only while some caveat is present, so an intact P&L never shows
        // an empty tooltip.
        if (q.any) Tooltip.install(this, tooltip) else Tooltip.uninstall(this, tooltip)
    }
    quality.addListener { _, _, q -> apply(q) }
    // The listener fires only on later changes, so the current value is applied once here to set
    // the initial markers.
    apply(quality.value)
}

/** [bindPnlQualityMarker] fed from a [Flow]. */
fun Node.bindPnlQualityMarker(scope: CoroutineScope, quality: Flow<PnlQualityHint>) {
    // Reads NONE until the flow's first emission, so the node starts unmarked.
    bindPnlQualityMarker(with(scope) { quality.distinctUntilChanged().toObservableValue(PnlQualityHint.NONE) })
}

/** The quality caveats as a tooltip, one line per caveat, or "" when intact. */
fun PnlQualityHint.tooltipText(): String = buildList {
    // Caveats are listed in a fixed order (stale, missing prices, missing FX), and counts of zero
    // are left out.
    if (stale) add(helperString("pnlQuality.stale"))
    if (positionsWithoutPrice > 0) add(helperFormat("pnlQuality.noPrice", positionsWithoutPrice))
    if (lotsWithoutFx > 0) add(helperFormat("pnlQuality.noFx", lotsWithoutFx))
}.joinToString("\n")
