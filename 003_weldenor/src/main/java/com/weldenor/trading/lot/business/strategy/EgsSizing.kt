/*
 * Scales amounts by capital divided by MUSTERDEPOT_CAPITAL; ofScale builds the inverse with
 * usePercentage false.
 */
package com.weldenor.trading.lot.business.strategy

/** Skalierung der EGS: Kapital relativ zum Musterdepot. */
data class EgsSizing(val usePercentage: Boolean, val capital: Double) {
    internal val amountScale: Double get() = capital / MUSTERDEPOT_CAPITAL

    companion object {
        /**
         * Scale 0.5 gives half that capital, so amountScale returns 0.5.
         */
        fun ofScale(scale: Double) = EgsSizing(usePercentage = false, capital = scale * MUSTERDEPOT_CAPITAL)
    }
}
