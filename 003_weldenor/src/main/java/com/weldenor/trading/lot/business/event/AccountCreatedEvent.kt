/*
 * An Event carrying the AccountDB record of a created account.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.common.event.Event

data class AccountCreatedEvent(
    val account: AccountDB,
) : Event
