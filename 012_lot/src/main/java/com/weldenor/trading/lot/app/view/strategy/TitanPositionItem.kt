/*
 * Immutable row of position data: account, asset key, symbol, two XBigNum amounts, and a
 * highlightable status label.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

/**
 * As a data class, rows compare by value, and only account may be null.
 */
internal data class TitanPositionItem(
    val account: String?,
    val assetKey: String,
    val symbol: String,
    val soll: XBigNum,
    val ist: XBigNum,
    val statusLabel: String,
    val statusHighlight: Boolean
)
