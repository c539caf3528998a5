package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the order as it stood at creation.
 */
data class OrderCreatedEvent(val order: OrderDB) : Event
