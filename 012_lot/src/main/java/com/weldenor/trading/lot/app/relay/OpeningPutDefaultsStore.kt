package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams

/** Persistierte Standard-Werte für Opening Put 2.1 – Schlüssel: "opening_put_2_1". */
object OpeningPutDefaultsStore : StrategyDefaultsStore<OpeningPutParams>(
    strategyKey = "opening_put_2_1",
    logTag      = "Opening Put 2.1",
    serializer  = OpeningPutParams.serializer(),
)
