/*
 * Lists four trading-session values, RTH with variants plus EXT, without behaviour.
 */
package com.weldenor.trading.common.contract

enum class TradingHours {
    RTH,
    RTH_PRE,
    RTH_POST,
    EXT
}
