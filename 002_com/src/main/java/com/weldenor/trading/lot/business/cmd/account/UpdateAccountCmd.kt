/*
 * Overwrites an existing account's caption, description and broker inside collectEvents. It
 * records an AccountUpdatedEvent that names exactly those three properties, then saves the account
 * together with its generic container and that container's values.
 */
package com.weldenor.trading.lot.business.cmd.account

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.AccountUpdatedEvent

import io.ebean.DB

class UpdateAccountCmd(
    val account: AccountDB,
    val caption: String,
    val description: String,
    val broker: String
) {
    fun execute(): Int {
        return collectEvents {
            account.caption = caption
            account.description = description
            account.broker = broker
            // The names come from property references, so renaming one of these fields keeps the
            // event's list in step.
            event(
                AccountUpdatedEvent(
                    account, arrayOf(
                        AccountDB::caption.name,
                        AccountDB::description.name,
                        AccountDB::broker.name
                    )
                )
            )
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
