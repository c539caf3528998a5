package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the deleted association.
 */
data class ExecutionAssociationDeletedEvent(val association: ExecutionAssociationDB) : Event
