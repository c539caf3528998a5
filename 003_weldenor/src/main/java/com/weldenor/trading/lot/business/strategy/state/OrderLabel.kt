/*
 * Names the role an order plays, from entry through exits to close.
 */
package com.weldenor.trading.lot.business.strategy.state

enum class OrderLabel {
    ENTRY, STOP_LOSS, TAKE_PROFIT, TIME_EXIT,
    ITM_PROTECTION,
    LONG, SHORT,
    CLOSE
}
