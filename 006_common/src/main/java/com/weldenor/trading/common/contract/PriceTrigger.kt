/*
 * Enumerates trigger price sources; the empty companion object lets code add extension functions
 * on PriceTrigger itself.
 */
package com.weldenor.trading.common.contract

enum class PriceTrigger {
        DEFAULT,
        LAST,
        BID_ASK,
        BID_AND_ASK,
        LAST_BID_ASK,
        MIDPOINT,
        DOUBLE_LAST;

        companion object
}
