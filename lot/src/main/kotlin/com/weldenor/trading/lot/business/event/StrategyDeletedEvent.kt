package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the deleted strategy.
 */
data class StrategyDeletedEvent(val strategy: StrategyDB) : Event
