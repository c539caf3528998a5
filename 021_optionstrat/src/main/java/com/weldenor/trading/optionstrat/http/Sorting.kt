/*
 * Four sort orders, each carrying a fixed integer code from 0 to 3.
 */
package com.weldenor.trading.optionstrat.http

public enum class Sorting(val code: Int) {
    DATE_CREATED(0),
    SYMBOL(1),
    EXPIRATION(2),
    NAME(3)
}
