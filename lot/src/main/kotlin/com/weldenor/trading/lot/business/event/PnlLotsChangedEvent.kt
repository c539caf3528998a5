package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event
import kotlin.uuid.Uuid

/**
 * The stored P&L lots of these trades were rewritten. Null means all trades may be affected.
 */
data class PnlLotsChangedEvent(val tradeUuids: Set<Uuid>?) : Event {

    /**
     * A null set matches every trade, so ALL reaches every listener.
     */
    fun affects(tradeUuid: Uuid): Boolean = tradeUuids?.contains(tradeUuid) ?: true

    companion object {
        /** All lots were rebuilt (e.g. a full rewrite after a logic or currency change). */
        val ALL = PnlLotsChangedEvent(null)
    }
}
