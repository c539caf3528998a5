/*
 * Gives StrategyDefaultsStore two fixed strings and the SpxIronCondorDefaults serializer.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.utils.StrategyDefaultsStore

/**
 * Fields absent from stored data decode to the data class defaults.
 */
object SpxIronCondorDefaultsStore : StrategyDefaultsStore<SpxIronCondorDefaults>(
    "spx_iron_condor",
    "SPX Iron Condor",
    SpxIronCondorDefaults.serializer(),
)
