package com.weldenor.trading.lot.business.strategy

/**
 * Direction of a trade lot, with a display label.
 */
enum class TradeDirection(
    val label: String,
) {
    /**
     * The label is only display text; code that matches on direction should compare enum
     * constants, not labels.
     */
    LONG("Long"),
    SHORT("Short"),
}
