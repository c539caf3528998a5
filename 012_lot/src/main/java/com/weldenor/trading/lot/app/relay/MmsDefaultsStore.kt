package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore
import com.weldenor.trading.lot.relayclient.model.MmsParams

/** Persistierte Standard-Werte für MMS – Schlüssel: "MMS". */
object MmsDefaultsStore : StrategyDefaultsStore<MmsParams>(
    strategyKey = "MMS",
    logTag      = "MMS",
    serializer  = MmsParams.serializer(),
)
