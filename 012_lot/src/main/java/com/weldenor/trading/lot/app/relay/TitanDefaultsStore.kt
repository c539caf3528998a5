/*
 * A single object sets up the generic defaults store for TitanDefaults, under the key "titan",
 * using its generated serializer.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore

object TitanDefaultsStore : StrategyDefaultsStore<TitanDefaults>(
    strategyKey = "titan",
    logTag = "Titan",
    serializer = TitanDefaults.serializer(),
)
