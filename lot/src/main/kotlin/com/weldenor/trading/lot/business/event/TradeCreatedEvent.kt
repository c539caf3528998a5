package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the trade as it stood at creation.
 */
data class TradeCreatedEvent(val trade: TradeDB) : Event
