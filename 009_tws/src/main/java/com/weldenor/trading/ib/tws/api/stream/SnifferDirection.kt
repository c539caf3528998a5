/*
 * Marks logged sniffer lines as read (<) or written (>) traffic.
 */
package com.weldenor.trading.ib.tws.api.stream

internal enum class SnifferDirection(val prefix: String) {
    READ("<"),
    WRITE(">"),
}
