package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event

/**
 * Asks the order cleanup task to run.
 */
object RequestAutoCleanupOrdersEvent : Event
