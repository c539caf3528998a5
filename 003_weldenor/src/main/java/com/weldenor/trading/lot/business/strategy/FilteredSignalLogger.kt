/*
 * Prints a price signal's direction and its New York local time, under a label set apart from the
 * other signal loggers.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toLocalTime

internal class FilteredSignalLogger {
    suspend fun log(it: PriceSignal) {
        println("Zeit filteres PI-Signal: ${it.direction} @ ${it.timestamp.toLocalTime(newYorkTimezone)}")
    }
}
