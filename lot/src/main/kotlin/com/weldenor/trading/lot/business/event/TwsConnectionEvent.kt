package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event

/**
 * The TWS connection went up or down.
 */
data class TwsConnectionEvent(val connected: Boolean) : Event
