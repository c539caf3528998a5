/*
 * Logs a price signal's direction, its New York local time, its age against the current time, and
 * the last SPX close from the shared reference.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toLocalTime

import kotlin.jvm.internal.Ref

class LogPriceSignal(
    private val lastClose: Ref.ObjectRef<Double>,
) {
    suspend fun log(signal: PriceSignal) {
        MMSStrategy.logger.info { "MMS: PI-Signal ${signal.direction} @ ${signal.timestamp.toLocalTime(newYorkTimezone)} NY (Alter ${now() - signal.timestamp}, SPX ${lastClose.element})" }
    }
}
