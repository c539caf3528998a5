/*
 * Binds the generic StrategyDefaultsStore to EgsDefaults under the "titan" key, using its
 * generated serializer.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore

internal object EgsDefaultsStore :
    StrategyDefaultsStore<EgsDefaults>(
        strategyKey       = "titan",
        logTag            = "Titan",
        serializer        = EgsDefaults.serializer()
    )
