package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams

/** Persistierte Standard-Werte für Opening Stock – Schlüssel: "opening_stock". */
object OpeningStockDefaultsStore : StrategyDefaultsStore<OpeningStockParams>(
    strategyKey = "opening_stock",
    logTag      = "Opening Stock",
    serializer  = OpeningStockParams.serializer(),
)
