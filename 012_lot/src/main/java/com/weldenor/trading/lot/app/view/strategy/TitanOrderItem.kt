package com.weldenor.trading.lot.app.view.strategy

/**
 * A row of the Titan orders table.
 */
data class TitanOrderItem(
    val id: String,
    val account: String?,
    val assetKey: String,
    val symbol: String,
    val sizeLabel: String,
    val typeLabel: String,
    val lmtLabel: String,
    val reason: String = "",
    val reasonHighlight: Boolean = false,
    val selected: Boolean = true,
    val status: String = "",
    val statusError: Boolean = false
)
