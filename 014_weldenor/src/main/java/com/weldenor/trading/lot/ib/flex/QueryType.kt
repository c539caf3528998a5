/*
 * Enumerates the two query kinds: activity and trade confirmation.
 */
package com.weldenor.trading.lot.ib.flex

enum class QueryType {
    ACTIVITY,
    TRADE_CONFIRMATION
}
