/*
 * Puts the expiration fields in an error state: the short-expiry text shows the message, the long
 * text clears, and only the error flag stays true.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.EarningsStrategy

private fun EarningsPane.showExpirationsError(error: EarningsStrategy.StrategyError) {
    expiryShortProperty.value = error.message
    expiryLongProperty.value = ""
    expirationsResolvedProperty.value = false
    expirationsErrorProperty.value = true
    expirationsLoadingProperty.value = false
}
