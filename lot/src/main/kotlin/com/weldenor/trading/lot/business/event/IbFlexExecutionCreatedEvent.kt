package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Published with the imported Flex execution.
 */
data class IbFlexExecutionCreatedEvent(val execution: IbFlexExecutionDB) : Event
