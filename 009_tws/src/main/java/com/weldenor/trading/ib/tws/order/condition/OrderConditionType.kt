/*
 * Pairs each supported order condition kind with a fixed integer code.
 */
package com.weldenor.trading.ib.tws.order.condition

/**
 * Codes skip 2, so use ibCode rather than ordinal.
 */
enum class OrderConditionType(val ibCode: Int) {
    Price(1),
    Time(3)
}
