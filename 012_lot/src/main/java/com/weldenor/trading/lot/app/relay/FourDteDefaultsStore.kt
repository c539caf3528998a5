/*
 * Singleton StrategyDefaultsStore for SimpleTradeDefaults, built from the "4dte" key, a label and
 * its serializer.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore

object FourDteDefaultsStore : StrategyDefaultsStore<SimpleTradeDefaults>(
    "4dte",
    "4DTE Weekly Trade",
    SimpleTradeDefaults.serializer(),
)
