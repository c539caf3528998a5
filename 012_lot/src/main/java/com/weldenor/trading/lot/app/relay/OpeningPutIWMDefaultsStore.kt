package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMParams

/** Persistierte Standard-Werte für Opening Put IWM – Schlüssel: "opening_put_iwm". */
object OpeningPutIWMDefaultsStore : StrategyDefaultsStore<OpeningPutIWMParams>(
    strategyKey = "opening_put_iwm",
    logTag      = "Opening Put IWM",
    serializer  = OpeningPutIWMParams.serializer(),
)
