/*
 * Event holding one execution; equality defers to ExecutionDB's own equals.
 */
package com.weldenor.trading.lot.business.event.impl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.event.Event

data class ExecutionDeletedEvent(val execution: ExecutionDB) : Event
