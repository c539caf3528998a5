/*
 * Gives the cumulative probability and density at x for a normal distribution from Apache Commons
 * Math, defaulting to the standard normal.
 */
package com.weldenor.trading.common

import org.apache.commons.math3.distribution.NormalDistribution

fun normalverteilt(
    x: Double,
    erwartungswert: Double = 0.0,
    standardabweichung: Double = 1.0
): Double {
    // A new distribution is built on each call, and a non-positive deviation makes the constructor
    // throw.
    val dist = NormalDistribution(erwartungswert, standardabweichung)
    return dist.cumulativeProbability(x)
}

fun normaldichte(
    x: Double,
    erwartungswert: Double = 0.0,
    standardabweichung: Double = 1.0
): Double {
    val dist = NormalDistribution(erwartungswert, standardabweichung)
    return dist.density(x)
}
