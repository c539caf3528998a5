/*
 * Bundles a StrategyId and its StrategyParams into one serializable argument object.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivateArgs(val strategyId: StrategyId, val params: StrategyParams)
