/*
 * Prints a signal's timestamp beside the current time so both can be compared.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now

internal class SignalTimestampLogger {
    suspend fun log(it: PriceSignal) {
        println("${it.timestamp} - ${now()}")
    }
}
