package com.weldenor.trading.lot.business.strategy

/**
 * Configuration parameters for the Price Index strategy.
 *
 * @param piPeriod 60 Price Index period
 * @param smaPeriod 8 Period for the Simple Moving Average that smooths Price Index values
 * @param longThreshold1 50.0 First long entry threshold
 * @param longThreshold2 8.0 Second long entry threshold
 * @param longThreshold3 20.0 Third long entry threshold
 * @param shortThreshold1 50.0 First short entry threshold
 * @param shortThreshold2 92.0 Second short entry threshold
 * @param shortThreshold3 80.0 Third short entry threshold
 */
data class PriceIndexConfig(
    val piPeriod: Int = 60,                    // Price Index period
    val smaPeriod: Int = 8,                     // SMA period for smoothing Price Index
    val longThreshold1: Double = 50.0,
    val longThreshold2: Double = 8.0,
    val longThreshold3: Double = 20.0,
    val shortThreshold1: Double = 50.0,
    val shortThreshold2: Double = 92.0,
    val shortThreshold3: Double = 80.0,
)
