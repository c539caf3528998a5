package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the strategy as it stood at creation.
 */
data class StrategyCreated(val strategy: StrategyDB) : Event
