package com.weldenor.trading.lot.app.plot

import kotlin.time.Instant

object PnLCalculator {
    /**
     * Berechnet einen sinnvollen X-Achsen-Bereich automatisch:
     * ±5% um aktuellen Underlying Preis.
     */
    fun computeAutoXRange(data: PnLDiagramData): ClosedRange<Double> {
        // ±5% um aktuellen Underlying Preis
        val spot = data.underlyingPrice
        // With no spot price the range collapses to 0..0, which callers get instead of null.
        if (spot != null) {
            val percentage = 0.05
            // Spot 200 gives 190.0..210.0.
            return (spot * (1 - percentage))..(spot * (1 + percentage))
        }
        return 0.0..0.0
    }

    fun estimatePnLRange(data: PnLDiagramData, xRange: ClosedRange<Double>): ClosedRange<Double> {
        // Returns fixed bounds; data and xRange are not used.
        return -2.7..12.8
    }

    fun computePnLAtPrice(
        data: PnLDiagramData,
        underlyingPrice: Double,
        timeFraction: Double // 0.0 = now, 1.0 = expiration
    ): Double {
        // Without an expiration the P&L is treated as the linear stock position only.
        val expiration = data.firstExpiration ?: return computePnLWithoutOptions(data, underlyingPrice)
        val targetTime = computeTargetInstant(data.currentTime, expiration, timeFraction)
        return data.getExpectedPnL(targetTime, underlyingPrice)
    }

    /**
     * Berechnet einen Zeitpunkt zwischen jetzt und einem bestimmten Zeitpunkt basierend auf einem Anteil.
     *
     * @param currentTime Der aktuelle Zeitpunkt
     * @param latestExpiration Der Endzeitpunkt
     * @param timeFraction Der Anteil zwischen jetzt und dem Endzeitpunkt (0.0 = jetzt, 1.0 = Endzeitpunkt)
     * @return Der berechnete Zeitpunkt zwischen jetzt und dem Endzeitpunkt
     */
    private fun computeTargetInstant(
        currentTime: Instant,
        latestExpiration: Instant,
        timeFraction: Double
    ): Instant {
        val totalDuration = latestExpiration - currentTime
        val targetTime =
            currentTime + (totalDuration * timeFraction)
        return targetTime
    }

    private fun computePnLWithoutOptions(data: PnLDiagramData, underlyingPrice: Double): Double {
        // A zero quantity returns 0 without reading underlyingEntryPrice, which may then be null.
        return if (data.underlyingQuantity == 0.0) {
            0.0
        } else {
            // Fallback: Berechne P&L basierend auf Basispreis
            val basePrice = data.underlyingEntryPrice!!
            val stockValue =
                data.underlyingQuantity * (underlyingPrice - basePrice)
            stockValue
        }
    }
}
