/*
 * Holds policy settings for strategy transitions: an optional daily count, a cooldown and
 * per-strategy parameter bounds, defaulting to null, zero and empty.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.ParamsBounds
import com.weldenor.trading.lot.relayclient.model.StrategyId
import kotlin.time.Duration

data class LotPolicyConfig(
    val maxTransitionsPerDay: Int? = null,
    val transitionCooldown: Duration = Duration.ZERO,
    val paramsBounds: Map<StrategyId, ParamsBounds<*>> = emptyMap(),
)
