/*
 * Configures the shared StrategyDefaultsStore for IncomeTradeDefaults under the key "income",
 * logging as "Income-Trade".
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore

object IncomeTradeDefaultsStore : StrategyDefaultsStore<IncomeTradeDefaults>(
    strategyKey = "income",
    logTag      = "Income-Trade",
    serializer  = IncomeTradeDefaults.serializer(),
)
