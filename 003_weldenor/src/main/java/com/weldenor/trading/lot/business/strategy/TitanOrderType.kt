/*
 * Order kinds a titan order can map to: market or limit.
 */
package com.weldenor.trading.lot.business.strategy

enum class TitanOrderType {
    MKT,
    LMT,
}
