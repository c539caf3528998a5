/*
 * Wraps the created AccountDB in a data class that implements Event.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.common.event.Event

data class AccountCreated(val account: AccountDB) : Event
