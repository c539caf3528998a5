/*
 * Singleton StrategyDefaultsStore for SimpleTradeDefaults, built from the "45dte" key, a label and
 * its serializer.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore

object FourtyFiveDteDefaultsStore : StrategyDefaultsStore<SimpleTradeDefaults>(
    "45dte",
    "45DTE Strangle Swingtrade",
    SimpleTradeDefaults.serializer(),
)
