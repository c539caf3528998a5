package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the deleted order and the trade it belonged to.
 */
data class OrderDeletedEvent(val order: OrderDB, val trade: TradeDB?) : Event
