package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.IncomeTradeDefaults
import com.weldenor.trading.lot.app.relay.IncomeTradeDefaultsStore

/**
 * Persist the order's account, transmission flag and chosen
 * premium as the new defaults.
 */
internal class IncomeTradeOrderStore(
    private val account: String,
    private val s: IncomeTradeState
) {

    fun store() {
        // Captures transmit and premium from the state given at construction, not from any later
        // state.
        val defaults = IncomeTradeDefaults(
            account,
            s.transmit,
            s.praemie
        )
        // Replaces the stored defaults with this order's account, transmit flag and premium.
        IncomeTradeDefaultsStore.store(defaults)
    }
}
