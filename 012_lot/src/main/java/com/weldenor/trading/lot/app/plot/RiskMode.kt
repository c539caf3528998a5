/*
 * Chooses whether risk is given as an absolute amount or a percentage.
 */
package com.weldenor.trading.lot.app.plot

enum class RiskMode {
    ABSOLUTE,
    PERCENTAGE
}
