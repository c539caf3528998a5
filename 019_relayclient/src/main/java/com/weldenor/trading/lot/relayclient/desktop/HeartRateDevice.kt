/*
 * Pairs a heart rate device's id with its label.
 */
package com.weldenor.trading.lot.relayclient.desktop

data class HeartRateDevice(
    val id: String,
    val label: String,
)
