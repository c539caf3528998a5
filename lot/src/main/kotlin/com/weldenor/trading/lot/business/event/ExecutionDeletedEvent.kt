package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the deleted execution.
 */
data class ExecutionDeletedEvent(val execution: ExecutionDB) : Event
