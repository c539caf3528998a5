/*
 * One order row for display, holding preformatted labels; reason and status start empty, their
 * highlight and error flags start false, and the row starts selected.
 */
package com.weldenor.trading.lot.app.view.strategy

data class EgsOrderItem(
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
    val statusError: Boolean = false,
)
