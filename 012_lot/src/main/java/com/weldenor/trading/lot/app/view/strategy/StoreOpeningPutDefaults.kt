package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.OpeningPutDefaultsStore
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams

// Remembers the chosen trade settings as defaults for the next opening put.
suspend fun storeOpeningPutDefaults(
    account: String,
    s: ZeroDTEOpeningPut21State,
    quantity: Int,
    wait: Boolean
) {
    // Only transmit and ignored come from the state; quantity and wait are taken from the caller,
    // so they may differ from the state.
    OpeningPutDefaultsStore.store(
        OpeningPutParams(
            AccountId(account),
            s.transmit,
            quantity,
            s.strategyState.ignored,
            wait
        )
    )
}
