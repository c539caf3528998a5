package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the deleted TWS execution.
 */
data class IbTwsExecutionDeletedEvent(val execution: IbTwsExecutionDB) : Event
