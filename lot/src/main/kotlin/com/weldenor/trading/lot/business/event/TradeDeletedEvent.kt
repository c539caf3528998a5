package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the deleted trade and the strategy it belonged to (the entity no longer links
 * to it once deleted).
 */
data class TradeDeletedEvent(val trade: TradeDB, val strategy: StrategyDB?) : Event
