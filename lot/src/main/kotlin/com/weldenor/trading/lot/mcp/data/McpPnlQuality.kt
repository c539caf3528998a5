package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Warum P&L-Werte fehlen oder unsicher sind: Lots ohne Umrechnungskurs oder Preis, Positionen ohne
 * Preis, fehlende Vortagesschlusskurse, die genutzten Preisquellen und ob das Ergebnis veraltet ist.
 */
@Serializable
data class McpPnlQuality(
    val lotsWithoutFx: Int = 0,
    val lotsWithoutPrice: Int = 0,
    val positionsWithoutPrice: Int = 0,
    val missingPriorClose: Int = 0,
    val priceSources: List<String> = emptyList(),
    val stale: Boolean = false,
)
