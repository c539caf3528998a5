/*
 * Prints a price signal's direction and its timestamp as New York local time, under a dummy label.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toLocalTime

internal class DummySignalLogger {
    suspend fun log(it: PriceSignal) {
        println("Dummy PI-Signal: ${it.direction} @ ${it.timestamp.toLocalTime(newYorkTimezone)}")
    }
}
