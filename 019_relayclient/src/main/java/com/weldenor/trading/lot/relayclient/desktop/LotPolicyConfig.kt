/*
 * Holds the lot-transition policy settings as an immutable value; every field has a default, so
 * LotPolicyConfig() needs no arguments.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.ParamsBounds
import com.weldenor.trading.lot.relayclient.model.StrategyId
import kotlin.time.Duration

data class LotPolicyConfig(
    val maxTransitionsPerDay: Int? = null,
    val transitionCooldown: Duration = Duration.ZERO,
    /** Per-strategy parameter bounds. */
    val paramsBounds: Map<StrategyId, ParamsBounds<*>> = emptyMap(),
)
