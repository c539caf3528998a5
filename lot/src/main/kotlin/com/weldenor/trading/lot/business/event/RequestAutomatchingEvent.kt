package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event

/**
 * Asks the automatcher to match executions with each other and with trades.
 */
object RequestAutomatchingEvent : Event
