/*
 * An Event carrying the AccountDB record of a deleted account.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.common.event.Event

data class AccountDeletedEvent(
    val account: AccountDB,
) : Event
