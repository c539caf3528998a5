package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.FourtyFiveDteDefaultsStore
import com.weldenor.trading.lot.app.relay.SimpleTradeDefaults

/** Store the current Start Trade inputs (account, transmit, quantity) as the trade defaults. */
fun storeStartTradeDefaults(account: String, s: FourtyFiveDTEState) {
    // Only account, transmit and quantity are saved; other fields of the state are not kept as
    // defaults.
    FourtyFiveDteDefaultsStore.store(SimpleTradeDefaults(account, s.transmit, s.quantity))
}
