package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the execution as it stood at creation.
 */
data class ExecutionCreated(val execution: ExecutionDB) : Event
