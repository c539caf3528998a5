/*
 * Prints a price signal's direction with its timestamp converted to New York local time.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toLocalTime

internal class SignalLogger {
    suspend fun log(it: PriceSignal) {
        println("PI-Signal: ${it.direction} @ ${it.timestamp.toLocalTime(newYorkTimezone)}")
    }
}
