/*
 * An Event that wraps a single AccountValueRow.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event

data class AccountValueUpdateEvent(
    val row: AccountValueRow
) : Event
