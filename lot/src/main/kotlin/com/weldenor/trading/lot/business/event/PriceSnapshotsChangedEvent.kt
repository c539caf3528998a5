package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event

/**
 * Price snapshots of these symbols were written (fired after the commit).
 */
data class PriceSnapshotsChangedEvent(val symbols: Set<String>) : Event
