package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the association as it stood at creation.
 */
data class ExecutionAssociationCreatedEvent(val association: ExecutionAssociationDB) : Event
