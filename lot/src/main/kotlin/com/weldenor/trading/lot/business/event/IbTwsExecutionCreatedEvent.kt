package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the imported TWS execution.
 */
data class IbTwsExecutionCreatedEvent(val execution: IbTwsExecutionDB) : Event
