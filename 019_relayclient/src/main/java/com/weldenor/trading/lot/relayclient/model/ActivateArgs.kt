package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Arguments for `activate`; both `strategyId` and `params` are required.
 */
@Serializable
data class ActivateArgs(
    val strategyId: StrategyId,
    val params: StrategyParams,
)
