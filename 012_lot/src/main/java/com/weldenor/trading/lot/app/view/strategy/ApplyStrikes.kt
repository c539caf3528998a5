/*
 * Shows the given strikes as text and ends strike loading.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Aktualisiert die ObservableLists mit den übergebenen Strike-Listen.
 */
internal suspend fun EarningsPane.applyStrikes(
    commonPuts: List<XBigNum>,
    commonCalls: List<XBigNum>
) {
    // setAll replaces the whole content, so no old strikes remain.
    putStrikes.setAll(commonPuts.map { it.toString() })
    callStrikes.setAll(commonCalls.map { it.toString() })
    strikesLoadingProperty.value = false
}
