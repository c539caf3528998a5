/*
 * Creates an account for the logged-in user inside collectEvents, copies the caption, description
 * and broker onto it, and records an AccountsUpdatedEvent. It then saves the account, its generic
 * container and that container's values in one saveAll call.
 */
package com.weldenor.trading.lot.business.cmd.account

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.AccountsUpdatedEvent

import io.ebean.DB

class CreateAccountCmd(
    val loggedInUser: UserDB,
    val caption: String,
    val description: String,
    val broker: String
) {
    fun execute(): Int {
        return collectEvents {
            val account = AccountDB(loggedInUser)
            account.caption = caption
            account.description = description
            account.broker = broker
            event(AccountsUpdatedEvent)
            // listOfNotNull drops a null container, and the elvis fallback then spreads no values.
            DB.saveAll(
                listOfNotNull(
                    account,
                    account.genericContainer,
                    *(account.genericContainer?.values?.toTypedArray() ?: emptyArray())
                )
            )
        }
    }

}
