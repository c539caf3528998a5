package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the deleted Flex execution.
 */
data class IbFlexExecutionDeletedEvent(val execution: IbFlexExecutionDB) : Event
