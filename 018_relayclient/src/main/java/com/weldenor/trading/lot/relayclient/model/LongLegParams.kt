package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Long-Leg-Parameter eines [MmsParams]-Beins.
 *
 * @property targetPrice Soll-Preis des Long-Leg-Einstiegslimits.
 * @property maxDeviation Maximal akzeptierte Abweichung vom Soll-Preis.
 */
@Serializable
public data class LongLegParams(
    public val targetPrice: Decimal? = null,
    public val maxDeviation: Double? = null,
)
