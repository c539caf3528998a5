/*
 * Two states, active and expired-or-closed, each carrying an integer code.
 */
package com.weldenor.trading.optionstrat.http

enum class ActiveExpiredClosed(val code: Int) {
    ACTIVE(0),
    EXPIRED_OR_CLOSED(1),
}
