/*
 * Empties both strike lists and ends strike loading, while the selected strike values stay set.
 */
package com.weldenor.trading.lot.app.view.strategy

/**
 * Leert Strike-Auswahl und Loading-States.
 */
internal suspend fun EarningsPane.clearStrikes() {
    putStrikes.clear()
    callStrikes.clear()
    strikesLoadingProperty.value = false
}
