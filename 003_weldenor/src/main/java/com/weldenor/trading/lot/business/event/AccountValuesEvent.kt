/*
 * An Event wrapping a list of AccountValueRow entries.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event

data class AccountValuesEvent(
    val rows: List<AccountValueRow>
) : Event
