package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.FourDteDefaultsStore
import com.weldenor.trading.lot.app.relay.SimpleTradeDefaults

/**
 * Persists the current [state] as simple trade defaults for [account].
 */
internal suspend fun storeTradeDefaults(account: String, state: FourDTEState, quantity: Int) {
    // Quantity comes from the caller rather than from state; the stored defaults are what
    // applyDefaultTransmit and deskSelection later read.
    FourDteDefaultsStore.store(
        SimpleTradeDefaults(
            accountId = account,
            transmitToExchange = state.transmit,
            quantity = quantity,
        )
    )
}
