/*
 * Stores the resolved underlying and expirations on the pane, shows both expiries through
 * formatExpiration, and moves the flags from expiration loading to strike loading.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.strategy.EarningsStrategy

internal suspend fun EarningsPane.applyExpirations(
    underlying: Underlying,
    expirations: EarningsStrategy.Expirations
) {
    // The cast throws before any field changes when the underlying is not a Stock.
    selectedUnderlying = underlying as Stock
    selectedExpirations = expirations
    expiryShortProperty.value = EarningsPane.formatExpiration(
        expirations.expiryShort,
        expirations.dteShort
    )
    expiryLongProperty.value = EarningsPane.formatExpiration(
        expirations.expiryLong,
        expirations.dteLong
    )
    expirationsResolvedProperty.value = true
    expirationsErrorProperty.value = false
    expirationsLoadingProperty.value = false
    strikesLoadingProperty.value = true
}
