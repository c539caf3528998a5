package com.weldenor.trading.lot.business.strategy

import kotlin.uuid.Uuid

/**
 * Identity reference for a trade strategy: its id and name.
 */
data class TradeStrategyRef(
    val uuid: Uuid,
    val name: String,
)
