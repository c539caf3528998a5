package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/** Aktive Zone der MMS-Strategie: BULL handelt die Put-Seite, BEAR die Call-Seite. */
@Serializable
enum class Zone { BULL, BEAR }

/**
 * Short-Leg-Parameter eines [MmsParams]-Beins: Soll-Prämie, Toleranz sowie Take-Profit und
 * Stop-Loss.
 */
@Serializable
data class ShortLegParams(
    val targetPrice: Decimal? = null,
    val maxDeviation: Double? = null,
    val takeProfit: Double? = null,
    val stopLoss: Double? = null,
)

/** Drei Schwellen (0..100) des Preisindex. */
@Serializable
data class ThresholdTriple(val t1: Double, val t2: Double, val t3: Double)

/** Preisindex der MMS-Strategie: Periode, SMA-Länge und die Schwellen je Richtung. */
@Serializable
data class PriceIndexParams(
    val period: Int,
    val sma: Int,
    val longThresholds: ThresholdTriple,
    val shortThresholds: ThresholdTriple,
)
